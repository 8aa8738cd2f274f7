// Stand-in for Minecraft's FoodData: hunger and saturation.
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;

    public int getFoodLevel() { return foodLevel; }
    public void setFoodLevel(int level) { this.foodLevel = level; }
    public float getSaturationLevel() { return saturationLevel; }
    public void setSaturation(float level) { this.saturationLevel = level; }
}

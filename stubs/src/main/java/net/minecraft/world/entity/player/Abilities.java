// Stand-in for Minecraft's player Abilities.
package net.minecraft.world.entity.player;

/**
 * No walking speed or invulnerable flag here, unlike the game.
 */
public class Abilities {
    public boolean flying;
    public boolean mayfly;
    public boolean instabuild;
    private float flyingSpeed = 0.05F;

    public float getFlyingSpeed() { return flyingSpeed; }
    public void setFlyingSpeed(float speed) { this.flyingSpeed = speed; }
}

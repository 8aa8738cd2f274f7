// Stand-in for Minecraft's HumanoidModel: setupAnim puts every part in its rest pose; nothing rides here.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> {
    public final ModelPart head = new ModelPart();
    public final ModelPart body = new ModelPart();
    public final ModelPart rightArm = new ModelPart();
    public final ModelPart leftArm = new ModelPart();
    public final ModelPart rightLeg = new ModelPart();
    public final ModelPart leftLeg = new ModelPart();

    /**
     * Every part is reset to a fixed rest pose here, and limbSwing, limbSwingAmount, ageInTicks
     * and riding are ignored, unlike Minecraft, which swings the limbs with them and bends the
     * legs when riding.
     */
    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        head.setPos(0, 0, 0);
        head.setRotation(headPitch * ((float) Math.PI / 180F), netHeadYaw * ((float) Math.PI / 180F), 0);
        body.setPos(0, 0, 0);
        body.setRotation(0, 0, 0);
        rightArm.setPos(-5, 2, 0);
        rightArm.setRotation(0, 0, 0);
        leftArm.setPos(5, 2, 0);
        leftArm.setRotation(0, 0, 0);
        rightLeg.setPos(-1.9F, 12, 0);
        rightLeg.setRotation(0, 0, 0);
        leftLeg.setPos(1.9F, 12, 0);
        leftLeg.setRotation(0, 0, 0);
    }
}

// Stand-in for Iron's Spells Utils: number text for tooltips and the look-target check spells run before a cast.
package io.redspace.ironsspellbooks.api.util;

import java.util.function.Predicate;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.capabilities.magic.TargetEntityCastData;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class Utils {
    private Utils() {
    }

    /** The value cut to the given decimals, without a trailing ".0" on whole numbers. */
    public static String stringTruncation(double value, int decimals) {
        double factor = Math.pow(10, decimals);
        double cut = Math.floor(value * factor) / factor;
        return cut == Math.rint(cut) ? String.valueOf((long) cut) : String.valueOf(cut);
    }

    /**
     * Finds the nearest living entity the caster looks at within range (its box grown by the aim
     * assist), not behind a block; if the filter accepts it, it becomes the cast's target data.
     */
    public static boolean preCastTargetHelper(Level level, LivingEntity caster, MagicData playerMagicData, AbstractSpell spell, int range, float aimAssist, boolean sendFailureMessage, Predicate<LivingEntity> filter) {
        Vec3 eye = caster.getEyePosition();
        Vec3 end = eye.add(caster.getLookAngle().scale(range));
        end = level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster)).getLocation();
        LivingEntity target = null;
        double best = Double.MAX_VALUE;
        for (LivingEntity candidate : level.getEntitiesOfClass(LivingEntity.class, caster.getBoundingBox().expandTowards(end.subtract(eye)).inflate(1 + aimAssist),
                living -> living != caster && living.isAlive())) {
            var hit = candidate.getBoundingBox().inflate(aimAssist).clip(eye, end);
            if (hit.isPresent() && eye.distanceToSqr(hit.get()) < best) {
                best = eye.distanceToSqr(hit.get());
                target = candidate;
            }
        }
        // The first entity in view is the target; the filter then decides whether it will do.
        if (target != null && filter.test(target)) {
            playerMagicData.setAdditionalCastData(new TargetEntityCastData(target));
            if (caster instanceof ServerPlayer player) {
                player.displayClientMessage(Component.translatable("ui.irons_spellbooks.spell_target_success", target.getDisplayName().getString(), Component.translatable(spell.getComponentId())), true);
            }
            return true;
        }
        if (sendFailureMessage && caster instanceof ServerPlayer player) {
            player.displayClientMessage(Component.translatable("ui.irons_spellbooks.cast_error_target").withStyle(ChatFormatting.RED), true);
        }
        return false;
    }
}

/*
 * Defines a long-cast eldritch spell that only charges while the caster stands under open sky and
 * looks toward the sun by day or the moon by night. Each server cast tick checks sky and aim
 * again, keeps the newest SkyfallCastData in MagicData, draws two particle beams from the caster's
 * hands toward that body and reports charge progress to EldritchSpellRuntimeManager. When the cast
 * finishes, onCast starts a celestial burst and a skyfall preparation in the runtime manager,
 * passing the radius, mark limit, mark window and the stored power and direction. A later cast
 * attempt while a skyfall is prepared releases it instead of starting a new cast.
 */
package dev.elviza.eldritchexpansion.spell;

import dev.elviza.eldritchexpansion.EldritchExpansion;
import dev.elviza.eldritchexpansion.control.EldritchSpellRuntimeManager;

import io.redspace.ironsspellbooks.api.config.DefaultConfig;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.CastType;
import io.redspace.ironsspellbooks.api.spells.ICastData;
import io.redspace.ironsspellbooks.api.spells.SpellAnimations;
import io.redspace.ironsspellbooks.api.spells.SpellRarity;
import io.redspace.ironsspellbooks.api.util.AnimationHolder;
import io.redspace.ironsspellbooks.api.util.Utils;
import io.redspace.ironsspellbooks.registries.SoundRegistry;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class SkyfallSpell extends AbstractSpell {
    private static final int MAX_LEVEL = 5;
    /**
     * The mark limit and mark window (300 ticks, 15 seconds) are passed through to
     * beginSkyfallPreparation and shown in the tooltip.
     */
    private static final int MAX_MARKS = 15;
    private static final int MARK_WINDOW_TICKS = 300;
    private static final double BASE_TARGET_RADIUS = 48.0;
    /**
     * Lowest allowed dot product between view and sun or moon direction, which is an aim cone of
     * about 15 degrees around it.
     */
    private static final double CELESTIAL_AIM_DOT = 0.965;
    /**
     * Beam length bounds in blocks; getBeamEnd clamps every beam into this range.
     */
    private static final double SKYFALL_BEAM_MIN_DISTANCE = 52.0;
    private static final double SKYFALL_BEAM_MAX_DISTANCE = 160.0;
    private static final double SKYFALL_BEAM_STEP = 4.0;
    /**
     * The hand offset is sideways and the forward offset is horizontal, both measured from a point
     * 0.45 blocks under the eyes.
     */
    private static final double SKYFALL_BEAM_HAND_OFFSET = 0.42;
    private static final double SKYFALL_BEAM_FORWARD_OFFSET = 0.22;

    private final ResourceLocation spellId = EldritchExpansion.id("skyfall");
    private final DefaultConfig defaultConfig = new DefaultConfig()
            .setMinRarity(SpellRarity.LEGENDARY)
            .setSchoolResource(SchoolRegistry.ELDRITCH_RESOURCE)
            .setMaxLevel(MAX_LEVEL)
            .setCooldownSeconds(120.0)
            .build();

    public SkyfallSpell() {
        this.baseManaCost = 150;
        this.manaCostPerLevel = 18;
        this.baseSpellPower = 12;
        this.spellPowerPerLevel = 2;
        // 60 ticks is three seconds of charging, during which onServerCastTick can still cancel
        // the cast.
        this.castTime = 60;
    }

    @Override
    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        // The moon line uses phase 0 (full moon): at level 5 it shows 1.35 + 0.80 = 2.15; the
        // radius at level 5 is 64.0.
        return List.of(
                Component.translatable("ui.eldritch_expansion.skyfall_radius",
                        Utils.stringTruncation(getTargetRadius(spellLevel), 1)),
                Component.translatable("ui.eldritch_expansion.skyfall_marks", MAX_MARKS),
                Component.translatable("ui.eldritch_expansion.skyfall_direct_hit", 50),
                Component.translatable("ui.eldritch_expansion.skyfall_full_moon",
                        Utils.stringTruncation(getMoonPower(0, spellLevel), 2)));
    }

    @Override
    public CastType getCastType() {
        return CastType.LONG;
    }

    @Override
    public DefaultConfig getDefaultConfig() {
        return defaultConfig;
    }

    @Override
    public ResourceLocation getSpellResource() {
        return spellId;
    }

    @Override
    public Optional<SoundEvent> getCastStartSound() {
        return Optional.of(SoundRegistry.ELDRITCH_PREPARE.get());
    }

    @Override
    public Optional<SoundEvent> getCastFinishSound() {
        return Optional.of(SoundEvents.FIRECHARGE_USE);
    }

    @Override
    public AnimationHolder getCastStartAnimation() {
        return SpellAnimations.CHARGE_RAISED_HAND;
    }

    /**
     * Lets the cast be interrupted, and the true in stopSoundOnCancel stops the charge sound when
     * that happens.
     */
    @Override
    public boolean canBeInterrupted(Player player) {
        return true;
    }

    @Override
    public boolean stopSoundOnCancel() {
        return true;
    }

    @Override
    public boolean attemptInitiateCast(ItemStack spellBook, int spellLevel, Level level, Player player, CastSource castSource,
                                       boolean triggerCooldown, String equipmentSlot) {
        // Casting again while a skyfall is prepared releases it instead of starting a new cast
        if (!level.isClientSide && !MagicData.getPlayerMagicData(player).isCasting() && EldritchSpellRuntimeManager.hasPreparedSkyfall(player)) {
            // Returning false after the release keeps the library from starting a cast; client
            // calls and calls during an ongoing cast fall through to the normal path.
            EldritchSpellRuntimeManager.releasePreparedSkyfall(player);
            return false;
        }

        return super.attemptInitiateCast(spellBook, spellLevel, level, player, castSource, triggerCooldown, equipmentSlot);
    }

    @Override
    public boolean checkPreCastConditions(Level level, int spellLevel, LivingEntity entity, MagicData playerMagicData) {
        // On success the record is stored as the additional cast data, so onCast has power and
        // direction even if no cast tick runs.
        SkyfallCastData castData = resolveSkyfallCastData(level, spellLevel, entity);
        if (castData == null) {
            if (entity instanceof ServerPlayer serverPlayer) {
                serverPlayer.displayClientMessage(Component.translatable("ui.eldritch_expansion.skyfall_no_celestial")
                        .withStyle(ChatFormatting.RED), true);
            }
            return false;
        }

        playerMagicData.setAdditionalCastData(castData);
        return true;
    }

    @Override
    public void onServerCastTick(Level level, int spellLevel, LivingEntity entity, MagicData playerMagicData) {
        // Beams and charge updates need a ServerLevel; any other level gets only the base tick.
        if (!(level instanceof ServerLevel serverLevel)) {
            super.onServerCastTick(level, spellLevel, entity, playerMagicData);
            return;
        }

        // Looking away from the sun or moon, or losing open sky, cancels the cast here: casting
        // state and cast data are reset and the base tick is skipped.
        SkyfallCastData castData = resolveSkyfallCastData(level, spellLevel, entity);
        if (castData == null) {
            playerMagicData.resetCastingState();
            playerMagicData.resetAdditionalCastData();
            if (entity instanceof ServerPlayer serverPlayer) {
                serverPlayer.displayClientMessage(Component.translatable("ui.eldritch_expansion.skyfall_no_celestial")
                        .withStyle(ChatFormatting.RED), true);
            }
            return;
        }

        // The record is replaced every tick, so onCast sees the direction and power of the last
        // tick, as the sun or moon moves and day turns to night.
        playerMagicData.setAdditionalCastData(castData);
        renderCelestialBeam(serverLevel, entity, castData, playerMagicData.getCastCompletionPercent());
        // The completion percent ranges from 0 to 1 over the 60-tick charge and sets both the beam
        // density and the charge sent to the runtime manager.
        EldritchSpellRuntimeManager.updateSkyfallCelestialCharge(entity, castData.solar(), playerMagicData.getCastCompletionPercent());
        super.onServerCastTick(level, spellLevel, entity, playerMagicData);
    }

    @Override
    public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource castSource, MagicData playerMagicData) {
        if (!(level instanceof ServerLevel)) {
            return;
        }

        // If the cast data is not a SkyfallCastData, the fallback builds power and direction from
        // the world time alone, without the sky and aim checks.
        SkyfallCastData castData = playerMagicData.getAdditionalCastData() instanceof SkyfallCastData stored
                ? stored
                : createFallbackCastData(level, spellLevel);

        // The burst fires before the preparation begins, and both use the same solar flag; the
        // client returns early and skips super.onCast.
        EldritchSpellRuntimeManager.triggerSkyfallCelestialBurst(entity, castData.solar());
        EldritchSpellRuntimeManager.beginSkyfallPreparation(
                entity,
                spellLevel,
                getTargetRadius(spellLevel),
                MAX_MARKS,
                MARK_WINDOW_TICKS,
                castData.solar(),
                castData.power(),
                castData.celestialDirection());

        super.onCast(level, spellLevel, entity, castSource, playerMagicData);
    }

    private double getTargetRadius(int spellLevel) {
        // 48 blocks at level 1, plus 4 per level after that: level 5 gives 64.
        return BASE_TARGET_RADIUS + (spellLevel - 1) * 4.0;
    }

    private double getSolarPower(int spellLevel) {
        // Level 1 gives 1.18 and level 5 gives 1.9.
        return 1.0 + spellLevel * 0.18;
    }

    private double getMoonPower(int moonPhase, int spellLevel) {
        // Moon phases 0 to 7 pair up around phase 0 (1,7 / 2,6 / 3,5); phase 4 and any other value
        // take 0.65, so level 5 at phase 4 gives 0.65 + 0.80 = 1.45.
        double phaseMultiplier = switch (moonPhase) {
            case 0 -> 1.35;
            case 1, 7 -> 1.15;
            case 2, 6 -> 0.95;
            case 3, 5 -> 0.80;
            default -> 0.65;
        };
        return phaseMultiplier + spellLevel * 0.16;
    }

    // Requires open sky and the caster looking at the sun (day) or moon (night)
    private SkyfallCastData resolveSkyfallCastData(Level level, int spellLevel, LivingEntity entity) {
        // Dimensions without sky light fail at once; otherwise the block above the caster's foot
        // block must see the sky.
        if (!level.dimensionType().hasSkyLight() || !level.canSeeSky(entity.blockPosition().above())) {
            return null;
        }

        // isDay picks the sun and sets solar power; otherwise the moon and the current moon phase
        // are used.
        boolean solar = level.isDay();
        Vec3 celestialDirection = getCelestialDirection(level, solar);
        // Both vectors are unit length, so the dot product is the cosine of the angle between
        // them; below 0.965 the caster is aiming too far off.
        if (entity.getViewVector(1.0f).normalize().dot(celestialDirection) < CELESTIAL_AIM_DOT) {
            return null;
        }

        double power = solar ? getSolarPower(spellLevel) : getMoonPower(level.getMoonPhase(), spellLevel);
        return new SkyfallCastData(solar, power, celestialDirection);
    }

    private SkyfallCastData createFallbackCastData(Level level, int spellLevel) {
        boolean solar = level.isDay();
        double power = solar ? getSolarPower(spellLevel) : getMoonPower(level.getMoonPhase(), spellLevel);
        return new SkyfallCastData(solar, power, getCelestialDirection(level, solar));
    }

    /**
     * The sun moves in the x-y plane: at angle 0 the vector is (0, 1, 0), straight up, and the
     * moon is always the exact opposite direction.
     */
    private Vec3 getCelestialDirection(Level level, boolean solar) {
        double sunAngle = level.getSunAngle(1.0f);
        Vec3 sunDirection = new Vec3(-Math.sin(sunAngle), Math.cos(sunAngle), 0.0).normalize();
        return solar ? sunDirection : sunDirection.scale(-1.0);
    }

    private void renderCelestialBeam(ServerLevel serverLevel, LivingEntity entity, SkyfallCastData castData, float completionPercent) {
        Vec3 celestialDirection = castData.celestialDirection();
        // Both beams aim along the same direction from points about 0.84 blocks apart, so they run
        // in parallel rather than meeting.
        Vec3 leftHand = getBeamStart(entity, false);
        Vec3 rightHand = getBeamStart(entity, true);

        renderBeam(serverLevel, leftHand, getBeamEnd(serverLevel, leftHand, celestialDirection), castData.solar(), completionPercent);
        renderBeam(serverLevel, rightHand, getBeamEnd(serverLevel, rightHand, celestialDirection), castData.solar(), completionPercent);
    }

    private Vec3 getBeamStart(LivingEntity entity, boolean rightHand) {
        Vec3 look = entity.getViewVector(1.0f);
        // Look crossed with world up points to the caster's right; looking straight up or down
        // makes it nearly zero, so world +x stands in for it.
        Vec3 right = look.cross(new Vec3(0.0, 1.0, 0.0));
        if (right.lengthSqr() < 1.0E-4) {
            right = new Vec3(1.0, 0.0, 0.0);
        } else {
            right = right.normalize();
        }

        // Only the horizontal part of the look moves the start forward; looking straight up or
        // down leaves no forward offset.
        Vec3 forward = new Vec3(look.x, 0.0, look.z);
        if (forward.lengthSqr() > 1.0E-4) {
            forward = forward.normalize().scale(SKYFALL_BEAM_FORWARD_OFFSET);
        } else {
            forward = Vec3.ZERO;
        }

        boolean mainArmRight = entity.getMainArm() == HumanoidArm.RIGHT;
        // The sign flips for a left-armed caster, so the two beams swap sides, but since both are
        // drawn the pair still covers both sides.
        double lateralDirection = rightHand == mainArmRight ? 1.0 : -1.0;
        return entity.getEyePosition()
                .add(0.0, -0.45, 0.0)
                .add(forward)
                .add(right.scale(SKYFALL_BEAM_HAND_OFFSET * lateralDirection));
    }

    private Vec3 getBeamEnd(ServerLevel serverLevel, Vec3 start, Vec3 direction) {
        // Beams aimed more than slightly upward are stretched to reach 8 blocks under the build
        // limit: from y 70 with a limit of 320 and direction y 1, that is 242 blocks, clamped to
        // 160.
        double distance = SKYFALL_BEAM_MIN_DISTANCE;
        if (direction.y > 0.08) {
            double skyDistance = (serverLevel.getMaxBuildHeight() - 8.0 - start.y) / direction.y;
            distance = Math.max(distance, skyDistance);
        }

        distance = clamp(distance, SKYFALL_BEAM_MIN_DISTANCE, SKYFALL_BEAM_MAX_DISTANCE);
        return start.add(direction.scale(distance));
    }

    private void renderBeam(ServerLevel serverLevel, Vec3 start, Vec3 end, boolean solar, float completionPercent) {
        Vec3 beam = end.subtract(start);
        double length = beam.length();
        if (length < 1.0E-4) {
            return;
        }

        // The step shrinks from 5.6 blocks at the start of the charge to 4.0 at the end, so points
        // get denser as it fills.
        double dynamicStepLength = SKYFALL_BEAM_STEP + (1.0 - completionPercent) * 1.6;
        Vec3 step = beam.normalize().scale(dynamicStepLength);
        // At least 10 segments are drawn: a 52-block beam at completion 0 gives ceil(52 / 5.6) =
        // 10, and at completion 1 gives 13.
        int segments = Math.max(10, (int) Math.ceil(length / dynamicStepLength));
        // At completion 0 every 6th point flares, at 0.5 every 5th and at 1.0 every 4th.
        int flareInterval = Math.max(3, 6 - Math.round(completionPercent * 2.0f));

        for (int segment = 0; segment <= segments; segment++) {
            Vec3 point = start.add(step.scale(segment));
            // End rods appear on even segments only, then on every segment once the charge passes
            // 65 percent.
            if ((segment & 1) == 0 || completionPercent > 0.65f) {
                sendSpellParticles(serverLevel, ParticleTypes.END_ROD, point.x, point.y, point.z, 1, 0.02, 0.02, 0.02, 0.0);
            }
            if (segment % flareInterval == 0) {
                sendSpellParticles(serverLevel, solar ? ParticleTypes.FLAME : ParticleTypes.SOUL_FIRE_FLAME,
                        point.x, point.y, point.z, 1, 0.03, 0.03, 0.03, solar ? 0.01 : 0.0);
            }
        }

        // Extra bursts mark both ends: flames at the hands, and at the far end flames by day or
        // end rods by night.
        sendSpellParticles(serverLevel, solar ? ParticleTypes.FLAME : ParticleTypes.SOUL_FIRE_FLAME,
                start.x, start.y, start.z, 2, 0.08, 0.08, 0.08, solar ? 0.02 : 0.0);
        sendSpellParticles(serverLevel, solar ? ParticleTypes.FLAME : ParticleTypes.END_ROD,
                end.x, end.y, end.z, 3, 0.18, 0.18, 0.18, solar ? 0.02 : 0.0);
    }

    // Thins out particle counts when many players are within 90 blocks
    private void sendSpellParticles(ServerLevel serverLevel, ParticleOptions particle,
                                    double x, double y, double z, int count,
                                    double offsetX, double offsetY, double offsetZ, double speed) {
        int nearbyPlayers = 0;
        for (ServerPlayer player : serverLevel.players()) {
            // 8100 is 90 squared, so each player within 90 blocks of the point counts.
            if (player.distanceToSqr(x, y, z) <= 8100.0) {
                nearbyPlayers++;
            }
        }

        // Even with few players the count is scaled to 0.80; beyond two players each extra one
        // takes 0.06 more, down to 0.45 once eight or more are near (five players give 0.62).
        double scale = 0.80;
        if (nearbyPlayers > 2) {
            scale = clamp(0.80 - (nearbyPlayers - 2) * 0.06, 0.45, 0.80);
        }

        // Rounding keeps at least one particle, so a count of 1 is never thinned to zero; a count
        // of 3 at scale 0.62 becomes 2.
        int tunedCount = Math.max(1, (int) Math.round(count * scale));
        serverLevel.sendParticles(particle, x, y, z, tunedCount, offsetX, offsetY, offsetZ, speed);
    }

    private double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Holds the solar flag, power and unit direction from one check; reset has nothing to clear,
     * since the fields are final.
     */
    private record SkyfallCastData(boolean solar, double power, Vec3 celestialDirection) implements ICastData {
        @Override
        public void reset() {
        }
    }
}

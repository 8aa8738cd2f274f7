/*
 * Teleports the caster a short way into a nearby enclosed cave pocket below them, or, when they
 * are looking upward, to a nearby open-sky spot on the surface. checkPreCastConditions runs the
 * search before the long cast starts and stores the chosen point in the caster's MagicData as a
 * DestinationCastData. onCast then reads that point back on the server, searching again only if it
 * is absent, before dismounting, playing sounds, teleporting and clearing fall distance. Both
 * searches walk square rings outward from the caster's column and take the first candidate that
 * resolveSafeDestination can fit the entity's current size into. Search radius and depth grow with
 * spell level.
 */
package dev.elviza.eldritchexpansion.spell;

import dev.elviza.eldritchexpansion.EldritchExpansion;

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
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class CatacombStepSpell extends AbstractSpell {
    private static final int MAX_LEVEL = 5;
    private static final int BASE_RADIUS = 4;
    private static final int RADIUS_PER_LEVEL = 2;
    private static final int BASE_DEPTH = 20;
    /**
     * In Minecraft a negative pitch means looking above the horizon, so any upward tilt at all
     * switches the spell to the surface search.
     */
    private static final float SURFACE_LOOK_THRESHOLD = 0.0F;

    private final ResourceLocation spellId = EldritchExpansion.id("catacomb_step");
    private final DefaultConfig defaultConfig = new DefaultConfig()
            .setMinRarity(SpellRarity.LEGENDARY)
            .setSchoolResource(SchoolRegistry.ELDRITCH_RESOURCE)
            .setMaxLevel(MAX_LEVEL)
            .setCooldownSeconds(20)
            .build();

    public CatacombStepSpell() {
        this.baseManaCost = 60;
        this.manaCostPerLevel = 12;
        this.baseSpellPower = 8;
        this.spellPowerPerLevel = 4;
        this.castTime = 60;
    }

    @Override
    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        return List.of(
                Component.translatable("ui.irons_spellbooks.distance",
                        Utils.stringTruncation(this.getSearchRadius(spellLevel), 1)),
                Component.translatable("ui.eldritch_expansion.search_depth",
                        this.getSearchDepth(caster.level(), spellLevel, caster))
        );
    }

    @Override
    public CastType getCastType() {
        return CastType.LONG;
    }

    @Override
    public int getEffectiveCastTime(int spellLevel, LivingEntity entity) {
        return this.castTime;
    }

    @Override
    public DefaultConfig getDefaultConfig() {
        return this.defaultConfig;
    }

    @Override
    public ResourceLocation getSpellResource() {
        return this.spellId;
    }

    @Override
    public Optional<SoundEvent> getCastStartSound() {
        return Optional.of(SoundRegistry.ELDRITCH_PREPARE.get());
    }

    @Override
    public Optional<SoundEvent> getCastFinishSound() {
        return Optional.empty();
    }

    @Override
    public AnimationHolder getCastStartAnimation() {
        return SpellAnimations.CHARGE_ANIMATION;
    }

    @Override
    public boolean checkPreCastConditions(Level level, int spellLevel, LivingEntity entity, MagicData playerMagicData) {
        Vec3 destination = this.findDestination(level, entity, spellLevel);
        if (destination == null) {
            playerMagicData.resetAdditionalCastData();
            if (entity instanceof ServerPlayer serverPlayer) {
                serverPlayer.displayClientMessage(this.getFailureMessage(entity).withStyle(ChatFormatting.RED), true);
            }
            return false;
        }

        playerMagicData.setAdditionalCastData(new DestinationCastData(destination));
        return true;
    }

    @Override
    public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource castSource, MagicData playerMagicData) {
        // Only the server moves the entity; a client-side call also skips super.onCast.
        if (level.isClientSide) {
            return;
        }

        Vec3 destination = null;
        // The stored point is the one found when the cast began; it is not re-checked after the
        // 60-tick channel.
        if (playerMagicData.getAdditionalCastData() instanceof DestinationCastData castData) {
            destination = castData.destination();
        }

        // Fallback for casts whose cast data does not hold a DestinationCastData; if this search
        // also fails, the cast ends silently without sounds or super.onCast.
        if (destination == null) {
            destination = this.findDestination(level, entity, spellLevel);
        }

        if (destination == null) {
            return;
        }

        // Dismounts first so the caster moves alone instead of staying tied to the vehicle.
        if (entity.isPassenger()) {
            entity.stopRiding();
        }

        SoundSource soundSource = entity.getSoundSource();
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundRegistry.ABYSSAL_TELEPORT.get(),
                soundSource, 1.0F, 0.95F + (level.random.nextFloat() * 0.1F));

        this.teleportCaster(level, entity, destination);
        // Clears accumulated fall distance so arriving after a long drop, or having fallen before
        // casting, does not cause fall damage on landing.
        entity.resetFallDistance();

        level.playSound(null, destination.x, destination.y, destination.z, SoundRegistry.VOID_TENTACLES_LEAVE.get(),
                soundSource, 0.9F, 0.9F + (level.random.nextFloat() * 0.15F));

        super.onCast(level, spellLevel, entity, castSource, playerMagicData);
    }

    private Vec3 findDestination(Level level, LivingEntity entity, int spellLevel) {
        if (this.isReturningToSurface(entity)) {
            return this.findSurfaceDestination(level, entity, spellLevel);
        }

        return this.findCaveDestination(level, entity, spellLevel);
    }

    /**
     * Ring 0 is the caster's own column; ring k visits only cells whose larger axis offset equals
     * k, so ring 1 checks 8 columns and ring 2 checks 16. Each column is scanned top-down, so the
     * highest usable hole in the nearest column wins. Level 1 has radius 4, giving rings 0 to 4.
     */
    private Vec3 findCaveDestination(Level level, LivingEntity entity, int spellLevel) {
        BlockPos origin = entity.blockPosition();
        int startY = this.getSearchStartY(level, origin);
        int minY = this.getSearchFloorY(level, spellLevel, entity, startY);

        for (int shell = 0; shell <= this.getSearchRadius(spellLevel); shell++) {
            for (int offsetX = -shell; offsetX <= shell; offsetX++) {
                for (int offsetZ = -shell; offsetZ <= shell; offsetZ++) {
                    if (shell != 0 && Math.max(Math.abs(offsetX), Math.abs(offsetZ)) != shell) {
                        continue;
                    }

                    int x = origin.getX() + offsetX;
                    int z = origin.getZ() + offsetZ;
                    // Starts no higher than the topmost solid block of this column, so columns
                    // whose terrain lies below the caster do not scan the open air above them.
                    int columnStartY = Math.min(startY, this.getSurfaceFloor(level, x, z));

                    for (int y = columnStartY; y >= minY; y--) {
                        BlockPos feetPos = new BlockPos(x, y, z);
                        if (!this.isUndergroundHole(level, feetPos)) {
                            continue;
                        }

                        Vec3 safeDestination = this.resolveSafeDestination(level, entity, feetPos);
                        if (safeDestination != null) {
                            return safeDestination;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Only four heights are tried per column, from the first free Y above the terrain down three
     * blocks and never below one above the minimum build height, so the spot found is at or just
     * below the surface.
     */
    private Vec3 findSurfaceDestination(Level level, LivingEntity entity, int spellLevel) {
        BlockPos origin = entity.blockPosition();

        for (int shell = 0; shell <= this.getSearchRadius(spellLevel); shell++) {
            for (int offsetX = -shell; offsetX <= shell; offsetX++) {
                for (int offsetZ = -shell; offsetZ <= shell; offsetZ++) {
                    if (shell != 0 && Math.max(Math.abs(offsetX), Math.abs(offsetZ)) != shell) {
                        continue;
                    }

                    int x = origin.getX() + offsetX;
                    int z = origin.getZ() + offsetZ;
                    int topY = this.getSurfaceOpeningY(level, x, z);

                    for (int y = topY; y >= Math.max(level.getMinBuildHeight() + 1, topY - 3); y--) {
                        BlockPos feetPos = new BlockPos(x, y, z);
                        if (!this.isSurfaceOpening(level, feetPos)) {
                            continue;
                        }

                        Vec3 safeDestination = this.resolveSafeDestination(level, entity, feetPos);
                        if (safeDestination != null) {
                            return safeDestination;
                        }
                    }
                }
            }
        }

        return null;
    }

    private boolean isReturningToSurface(LivingEntity entity) {
        return entity.getXRot() < SURFACE_LOOK_THRESHOLD;
    }

    private MutableComponent getFailureMessage(LivingEntity entity) {
        return Component.translatable(this.isReturningToSurface(entity)
                ? "ui.eldritch_expansion.cast_error_nothing_above"
                : "ui.eldritch_expansion.cast_error_nothing_below");
    }

    /**
     * A hole is two passable blocks with no sky view, a floor whose top face is sturdy, and at
     * least one horizontal neighbour that is also two blocks passable, which rules out sealed
     * single-column pockets.
     */
    private boolean isUndergroundHole(Level level, BlockPos feetPos) {
        BlockPos headPos = feetPos.above();
        BlockPos floorPos = feetPos.below();
        if (!this.isPassable(level, feetPos) || !this.isPassable(level, headPos)) {
            return false;
        }

        if (level.canSeeSky(feetPos) || level.canSeeSky(headPos)) {
            return false;
        }

        BlockState floorState = level.getBlockState(floorPos);
        if (!floorState.isFaceSturdy(level, floorPos, Direction.UP)) {
            return false;
        }

        return this.hasAdjacentPassage(level, feetPos, headPos);
    }

    /**
     * Same test as a cave hole but both blocks must see the sky, and no open neighbour is
     * required.
     */
    private boolean isSurfaceOpening(Level level, BlockPos feetPos) {
        BlockPos headPos = feetPos.above();
        BlockPos floorPos = feetPos.below();
        if (!this.isPassable(level, feetPos) || !this.isPassable(level, headPos)) {
            return false;
        }

        if (!level.canSeeSky(feetPos) || !level.canSeeSky(headPos)) {
            return false;
        }

        BlockState floorState = level.getBlockState(floorPos);
        return floorState.isFaceSturdy(level, floorPos, Direction.UP);
    }

    private boolean isPassable(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Any fluid makes the block impassable even without a collision shape, so water and lava
        // pockets are never chosen, while air and non-colliding plants are.
        return state.getFluidState().isEmpty() && state.getCollisionShape(level, pos).isEmpty();
    }

    private boolean hasAdjacentPassage(Level level, BlockPos feetPos, BlockPos headPos) {
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos adjacentFeet = feetPos.relative(direction);
            BlockPos adjacentHead = headPos.relative(direction);
            if (this.isPassable(level, adjacentFeet) && this.isPassable(level, adjacentHead)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds a box 0.2 larger than the entity on each axis, centred half its height above the
     * block's bottom centre, and asks findFreePosition for a nearby centre where the entity fits.
     * The result is moved back down by half the height to get a feet position, lifted 1.0E-6 so
     * the entity does not start inside the floor. Size comes from the current pose, so crouching
     * or swimming changes what fits. Returns null when no spot is found.
     */
    private Vec3 resolveSafeDestination(Level level, LivingEntity entity, BlockPos feetPos) {
        EntityDimensions dimensions = entity.getDimensions(entity.getPose());
        Vec3 ground = Vec3.atBottomCenterOf(feetPos);
        Vec3 center = ground.add(0.0D, dimensions.height() / 2.0D, 0.0D);
        VoxelShape shape = Shapes.create(AABB.ofSize(center, dimensions.width() + 0.2D, dimensions.height() + 0.2D,
                dimensions.width() + 0.2D));

        return level.findFreePosition(entity, shape, center, dimensions.width(), dimensions.height(), dimensions.width())
                .map(vec -> vec.add(0.0D, (-dimensions.height() / 2.0D) + 1.0E-6D, 0.0D))
                .orElse(null);
    }

    private float getSearchRadius(int spellLevel) {
        // Level 1 gives 4 blocks and level 5 gives 12; returned as a float for the tooltip's
        // truncation helper.
        return BASE_RADIUS + ((spellLevel - 1) * RADIUS_PER_LEVEL);
    }

    private int getSearchStartY(Level level, BlockPos origin) {
        // One block below the caster's feet, capped two below the build limit so the head block
        // above a candidate stays inside the world.
        return Math.min(origin.getY() - 1, level.getMaxBuildHeight() - 2);
    }

    /**
     * The heightmap returns the first free Y above the top block, so subtracting one gives that
     * solid block's own Y, clamped to the buildable range.
     */
    private int getSurfaceFloor(Level level, int x, int z) {
        int height = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        return Math.min(level.getMaxBuildHeight() - 2, Math.max(level.getMinBuildHeight() + 1, height - 1));
    }

    /**
     * Unlike getSurfaceFloor, keeps the heightmap value itself, the first free Y above the
     * terrain, which is where feet stand on the surface.
     */
    private int getSurfaceOpeningY(Level level, int x, int z) {
        int height = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        return Math.min(level.getMaxBuildHeight() - 2, Math.max(level.getMinBuildHeight() + 1, height));
    }

    private void teleportCaster(Level level, LivingEntity entity, Vec3 destination) {
        // Server players go through the player teleport with level and their current yaw and
        // pitch; other entities use the plain position teleport.
        if (entity instanceof ServerPlayer serverPlayer && level instanceof ServerLevel serverLevel) {
            serverPlayer.teleportTo(serverLevel, destination.x, destination.y, destination.z, entity.getYRot(), entity.getXRot());
            return;
        }

        entity.teleportTo(destination.x, destination.y, destination.z);
    }

    /**
     * At max level, or when the start is already at or below one above the minimum build height,
     * the search reaches that floor. Otherwise depth runs linearly from min(20, depthToBedrock) at
     * level 1 to the full depth at level 5. Example with minimum build height -64 and startY 63:
     * bedrockY -63, depthToBedrock 126; level 3 gives progress 0.5, scaledDepth 20 + round(106 ×
     * 0.5) = 73, floor -10; level 1 gives floor 43.
     */
    private int getSearchFloorY(Level level, int spellLevel, LivingEntity caster, int startY) {
        int bedrockY = level.getMinBuildHeight() + 1;
        int depthToBedrock = Math.max(0, startY - bedrockY);
        if (depthToBedrock == 0 || spellLevel >= MAX_LEVEL) {
            return bedrockY;
        }

        int minimumDepth = Math.min(BASE_DEPTH, depthToBedrock);
        float progress = (spellLevel - 1) / (float) (MAX_LEVEL - 1);
        int scaledDepth = minimumDepth + Math.round((depthToBedrock - minimumDepth) * progress);
        return Math.max(bedrockY, startY - scaledDepth);
    }

    /**
     * Number of blocks between the search start and floor, never negative; used only for the
     * tooltip.
     */
    private int getSearchDepth(Level level, int spellLevel, LivingEntity caster) {
        int startY = this.getSearchStartY(level, caster.blockPosition());
        return Math.max(0, startY - this.getSearchFloorY(level, spellLevel, caster, startY));
    }

    /**
     * Holds the destination between the pre-cast check and onCast; reset does nothing because the
     * record has no mutable state.
     */
    private record DestinationCastData(Vec3 destination) implements ICastData {
        @Override
        public void reset() {
        }
    }
}

// Stand-in for Minecraft's Level: its entities, its blocks (air where none is set) and their block entities, time and rays; sounds are not kept.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));
    public final RandomSource random = RandomSource.create();
    /** Every sound played here, oldest first; nothing is heard. */
    private final ResourceKey<Level> dimension;
    public final boolean isClientSide;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final DamageSources damageSources = new DamageSources();
    protected long gameTime;
    protected long dayTime = 1000;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    public ResourceKey<Level> dimension() { return dimension; }
    public boolean isClientSide() { return isClientSide; }
    public long getGameTime() { return gameTime; }
    public MinecraftServer getServer() { return null; }
    public DamageSources damageSources() { return damageSources; }
    public RegistryAccess registryAccess() { return RegistryAccess.EMPTY; }

    public long getDayTime() { return dayTime; }
    public void setDayTime(long time) { this.dayTime = time; }
    /**
     * Fixed for every dimension; the game reads this range from the dimension type.
     */
    public int getMinBuildHeight() { return -64; }
    public int getMaxBuildHeight() { return 320; }
    public boolean isLoaded(BlockPos pos) { return pos.getY() >= getMinBuildHeight() && pos.getY() < getMaxBuildHeight(); }
    public DimensionType dimensionType() { return DimensionType.OVERWORLD; }
    /** No weather in the stand-in. */
    public float getRainLevel(float partialTick) { return 0.0F; }
    public int getMoonPhase() { return (int) (getDayTime() / 24000L % 8L + 8L) % 8; }

    /** Day from dawn to dusk of the game's 24000-tick day. */
    public boolean isDay() {
        long time = getDayTime() % 24000L;
        return time < 13000L || time >= 23000L;
    }

    /** The game's celestial angle: 0 at noon, 0.5 at midnight, as a fraction of a turn. */
    public float getTimeOfDay(float partialTick) {
        double fraction = (getDayTime() / 24000.0 - 0.25) % 1.0;
        fraction = fraction < 0 ? fraction + 1 : fraction;
        double eased = 0.5 - Math.cos(fraction * Math.PI) / 2.0;
        return (float) (fraction * 2.0 + eased) / 3.0F;
    }

    public float getSunAngle(float partialTick) {
        return getTimeOfDay(partialTick) * (float) (Math.PI * 2);
    }

    /** No solid block anywhere above the position. */
    public boolean canSeeSky(BlockPos pos) {
        // The game answers from full sky light, not from blocks that stop motion.
        for (int y = pos.getY(); y < getMaxBuildHeight(); y++) {
            if (getBlockState(new BlockPos(pos.getX(), y, pos.getZ())).blocksMotion()) {
                return false;
            }
        }
        return true;
    }

    /** The first height above the column's top block (air counts as nothing for every heightmap). */
    public int getHeight(Heightmap.Types type, int x, int z) {
        // The game's motion-blocking and ocean-floor heightmaps skip blocks such as flowers that
        // this search counts.
        for (int y = getMaxBuildHeight() - 1; y >= getMinBuildHeight(); y--) {
            if (!getBlockState(new BlockPos(x, y, z)).isAir()) {
                return y + 1;
            }
        }
        return getMinBuildHeight();
    }

    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        // Always air; the game leaves the block's fluid behind, so a waterlogged block turns to
        // water.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    /** Breaks the block, dropping its item when asked. */
    public boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) {
            return false;
        }
        if (drop) {
            // The game passes the block entity and an empty tool; here the block entity is null
            // and a living breaker's main-hand item is the tool.
            Block.dropResources(state, this, pos, null, breaker, breaker instanceof net.minecraft.world.entity.LivingEntity living ? living.getMainHandItem() : ItemStack.EMPTY);
        }
        return removeBlock(pos, false);
    }

    /** Block-break effects and the like; nothing is shown here. */
    public void levelEvent(int type, BlockPos pos, int data) {
    }

    /**
     * The place nearest the centre where a box of the given size, kept inside the shape, touches
     * no solid block; empty when there is none.
     */
    public Optional<Vec3> findFreePosition(Entity entity, VoxelShape shape, Vec3 center, double x, double y, double z) {
        if (shape.isEmpty()) {
            return Optional.empty();
        }
        AABB bounds = shape.bounds();
        double[] sizes = {x, y, z};
        double[][] ranges = {{bounds.minX, bounds.maxX}, {bounds.minY, bounds.maxY}, {bounds.minZ, bounds.maxZ}};
        double[] at = {center.x, center.y, center.z};
        Vec3 best = null;
        // The game finds the exact nearest point from collision shapes; here only a 5 by 5 by 5
        // grid of centres is tried.
        int steps = 4;
        for (int i = 0; i <= steps; i++) {
            for (int j = 0; j <= steps; j++) {
                for (int k = 0; k <= steps; k++) {
                    int[] step = {i, j, k};
                    double[] c = new double[3];
                    for (int axis = 0; axis < 3; axis++) {
                        double low = ranges[axis][0] + sizes[axis] / 2;
                        double high = ranges[axis][1] - sizes[axis] / 2;
                        c[axis] = high <= low ? at[axis] : low + (high - low) * step[axis] / steps;
                    }
                    Vec3 candidate = new Vec3(c[0], c[1], c[2]);
                    AABB box = AABB.ofSize(candidate, x, y, z);
                    if (noCollision(entity, box) && (best == null || candidate.distanceToSqr(center) < best.distanceToSqr(center))) {
                        best = candidate;
                    }
                }
            }
        }
        return Optional.ofNullable(best);
    }

    public Explosion explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        return explode(source, null, null, x, y, z, radius, false, interaction, null, null, null);
    }

    /** Posts ExplosionEvent.Start; unless it is cancelled, the explosion hurts what stands near. */
    public Explosion explode(Entity source, DamageSource damageSource, ExplosionDamageCalculator calculator, double x, double y, double z, float radius,
                             boolean fire, ExplosionInteraction interaction, ParticleOptions smallParticles, ParticleOptions largeParticles, Holder<SoundEvent> sound) {
        // Fire and interaction are ignored, so no block breaks and no fire is lit.
        Explosion explosion = new Explosion(this, source, damageSource, calculator, x, y, z, radius);
        if (NeoForge.EVENT_BUS.post(new ExplosionEvent.Start(this, explosion)).isCanceled()) {
            return explosion;
        }
        explosion.explode();
        if (sound != null) {
            playSound(null, x, y, z, sound.value(), SoundSource.BLOCKS, 4.0F, 1.0F);
        }
        return explosion;
    }

    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    /** A block entity comes with a block that has one, and goes with it. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // Flags are ignored, so neighbours are not updated, and true comes back even for an
        // unchanged state, where the game returns false.
        if (!(state.getBlock() instanceof EntityBlock entityBlock)) {
            blockEntities.remove(pos);
        } else if (getBlockState(pos) != state) {
            blockEntities.put(pos, entityBlock.newBlockEntity(pos, state));
        }
        if (state.isAir()) {
            blocks.remove(pos);
        } else {
            blocks.put(pos, state);
        }
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, 3);
    }

    /** Adds an entity unless a listener of EntityJoinLevelEvent cancels it. */
    public boolean addFreshEntity(Entity entity) {
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, false)).isCanceled()) {
            return false;
        }
        // An entity with a stored id replaces it; the game refuses an entity whose UUID is already
        // present.
        entities.put(entity.getId(), entity);
        return true;
    }

    /** Called by Entity.remove. */
    public void removeEntity(Entity entity) {
        entities.remove(entity.getId());
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (e != except && e.getBoundingBox().intersects(box) && filter.test(e)) {
                found.add(e);
            }
        }
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (type.isInstance(e) && e.getBoundingBox().intersects(box) && filter.test(type.cast(e))) {
                found.add(type.cast(e));
            }
        }
        return found;
    }

    public List<Entity> getAllEntities() {
        return List.copyOf(entities.values());
    }

    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    /** Walks the ray in small steps and answers the first solid block, with the face it entered by. */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        Vec3 delta = to.subtract(from);
        // The game clips exact shapes block by block; here points 0.05 apart are sampled, so the
        // hit point lies inside the block.
        int steps = Math.max(1, (int) Math.ceil(delta.length() / 0.05));
        BlockPos previous = BlockPos.containing(from.x, from.y, from.z);
        for (int i = 0; i <= steps; i++) {
            Vec3 point = from.add(delta.scale((double) i / steps));
            BlockPos pos = BlockPos.containing(point.x, point.y, point.z);
            if (getBlockState(pos).blocksMotion()) {
                return new BlockHitResult(point, faceBetween(previous, pos), pos, false);
            }
            previous = pos;
        }
        return BlockHitResult.miss(to, faceBetween(BlockPos.containing(from.x, from.y, from.z), BlockPos.containing(to.x, to.y, to.z)), BlockPos.containing(to.x, to.y, to.z));
    }

    private static Direction faceBetween(BlockPos outside, BlockPos inside) {
        int dx = outside.getX() - inside.getX();
        int dy = outside.getY() - inside.getY();
        int dz = outside.getZ() - inside.getZ();
        if (dy != 0 && Math.abs(dy) >= Math.abs(dx) && Math.abs(dy) >= Math.abs(dz)) return dy > 0 ? Direction.UP : Direction.DOWN;
        if (Math.abs(dx) >= Math.abs(dz) && dx != 0) return dx > 0 ? Direction.EAST : Direction.WEST;
        return dz > 0 ? Direction.SOUTH : Direction.NORTH;
    }

    /** True when no solid block overlaps the box. */
    public boolean noCollision(Entity entity, AABB box) {
        // Blocks that stop motion count as full cubes, and other entities and the world border are
        // not tested as in the game.
        for (int x = (int) Math.floor(box.minX); x < box.maxX; x++) {
            for (int y = (int) Math.floor(box.minY); y < box.maxY; y++) {
                for (int z = (int) Math.floor(box.minZ); z < box.maxZ; z++) {
                    if (getBlockState(new BlockPos(x, y, z)).blocksMotion()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /** One game tick: time moves on and every entity still here ticks once. */
    protected void tickTime() {
        // The game's tickTime moves day time only while the daylight rule is on and ticks no
        // entities.
        gameTime++;
        dayTime++;
        for (Entity entity : List.copyOf(entities.values())) {
            if (!entity.isRemoved()) {
                entity.tick();
            }
        }
    }

    public enum ExplosionInteraction {
        NONE, BLOCK, MOB, TNT, TRIGGER
    }
}

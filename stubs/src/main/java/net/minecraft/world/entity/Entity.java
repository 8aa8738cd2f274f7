// Stand-in for Minecraft's Entity: position, motion, box, tags and saved data in a level.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private final EntityType<?> type;
    protected Level level;
    private final int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    public boolean hurtMarked;
    private boolean onGround;
    public float fallDistance;
    private RemovalReason removalReason;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData = new CompoundTag();
    private Pose pose = Pose.STANDING;
    protected final RandomSource random = RandomSource.create();
    private Entity vehicle;
    private boolean shiftKeyDown;
    private boolean sprinting;
    private boolean noGravity;
    private int remainingFireTicks;
    private int airSupply = 300;
    public int tickCount;
    public int invulnerableTime;
    public boolean hasImpulse;
    public boolean verticalCollisionBelow;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public Level level() { return level; }
    public EntityType<?> getType() { return type; }
    public int getId() { return id; }
    public UUID getUUID() { return uuid; }
    public RandomSource getRandom() { return random; }
    public DamageSources damageSources() { return level.damageSources(); }
    public RegistryAccess registryAccess() { return level.registryAccess(); }
    public SoundSource getSoundSource() { return SoundSource.NEUTRAL; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public double getY(double heightScale) { return y + getBbHeight() * heightScale; }
    public float getEyeHeight() { return getBbHeight() * 0.85F; }
    public double getEyeY() { return y + getEyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(x, getEyeY(), z); }
    public Vec3 position() { return new Vec3(x, y, z); }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }
    public float getBbWidth() { return type.getWidth(); }
    public float getBbHeight() { return type.getHeight(); }

    public AABB getBoundingBox() {
        double half = getBbWidth() / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + getBbHeight(), z + half);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
        resetFallDistance();
    }

    public double distanceToSqr(Entity other) { return position().distanceToSqr(other.position()); }
    public double distanceToSqr(Vec3 point) { return position().distanceToSqr(point); }
    public double distanceToSqr(double x, double y, double z) { return distanceToSqr(new Vec3(x, y, z)); }
    public float distanceTo(Entity other) { return (float) Math.sqrt(distanceToSqr(other)); }

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 motion) { this.deltaMovement = motion; }
    public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }
    public boolean onGround() { return onGround; }
    public void resetFallDistance() { fallDistance = 0; }

    public float getYRot() { return yRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public float getXRot() { return xRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }

    /** The unit vector the entity looks along, from its pitch and yaw in degrees. */
    public Vec3 getLookAngle() {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public void lookAt(EntityAnchorArgument.Anchor anchor, Vec3 target) {
        Vec3 from = anchor.apply(this);
        double dx = target.x - from.x;
        double dy = target.y - from.y;
        double dz = target.z - from.z;
        xRot = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        yRot = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F;
    }

    public boolean isAlive() { return removalReason == null; }
    public boolean isRemoved() { return removalReason != null; }
    public void discard() { remove(RemovalReason.DISCARDED); }

    public void remove(RemovalReason reason) {
        if (removalReason == null) {
            removalReason = reason;
            level.removeEntity(this);
        }
    }

    public Set<String> getTags() { return tags; }
    public boolean addTag(String tag) { return tags.add(tag); }
    public boolean removeTag(String tag) { return tags.remove(tag); }
    public CompoundTag getPersistentData() { return persistentData; }

    public Pose getPose() { return pose; }
    public void setPose(Pose pose) { this.pose = pose; }
    public boolean isPassenger() { return vehicle != null; }
    /**
     * Only clears the vehicle here, while the game also takes this entity off the vehicle's
     * passenger list and updates both sides.
     */
    public void stopRiding() { vehicle = null; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }
    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }
    /**
     * The flag is dropped here, while the game stores it so that hurt rejects most damage.
     */
    public void setInvulnerable(boolean invulnerable) { }
    /**
     * Does nothing here, while the game sets the entity's glowing flag.
     */
    public void setGlowingTag(boolean glowing) { }
    public int getRemainingFireTicks() { return remainingFireTicks; }
    public void setRemainingFireTicks(int ticks) { this.remainingFireTicks = ticks; }
    public void igniteForSeconds(float seconds) { remainingFireTicks = Math.max(remainingFireTicks, (int) (seconds * 20)); }
    public int getAirSupply() { return airSupply; }
    public void setAirSupply(int air) { this.airSupply = air; }
    /** No fluids exist in the stand-in's levels. */
    public boolean isInLiquid() { return false; }
    public boolean isInLava() { return false; }
    public boolean hasLandedInLiquid() { return false; }
    public Vec3 getViewVector(float partialTick) { return getLookAngle(); }
    public EntityDimensions getDimensions(Pose pose) { return new EntityDimensions(getBbWidth(), getBbHeight()); }
    /**
     * Does nothing here, while the game recomputes the entity's size from its pose.
     */
    public void refreshDimensions() { }
    public void setShiftKeyDown(boolean down) { this.shiftKeyDown = down; }

    /** No scoreboard teams exist in the stand-in, so nothing is allied by team. */
    public boolean isAlliedTo(Entity other) { return false; }

    public Component getName() {
        return Component.translatable(type.getDescriptionId());
    }

    public Component getDisplayName() { return getName(); }

    public void sendSystemMessage(Component message) {
    }

    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    /** A player's box touched this entity this tick. */
    public void playerTouch(Player player) {
    }

    public InteractionResult interact(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /** Gravity pulled each tick; living things fall at 0.08. */
    protected double getDefaultGravity() { return 0.08; }

    public void tick() {
        tickCount++;
        if (remainingFireTicks > 0) {
            remainingFireTicks--;
        }
        move();
    }

    /** Moves by the motion with gravity and drag, and lands on the first solid block below. */
    protected void move() {
        Vec3 motion = noGravity ? deltaMovement : deltaMovement.add(0, -getDefaultGravity(), 0);
        double nx = x + motion.x;
        double ny = y + motion.y;
        double nz = z + motion.z;
        boolean landed = false;
        if (motion.y <= 0) {
            for (int by = (int) Math.floor(y) - 1; by + 1 >= ny; by--) {
                // Only the column under the new x and z is checked, and nothing stops sideways
                // motion, while the game collides with blocks on every axis.
                if (level.getBlockState(BlockPos.containing(nx, by, nz)).blocksMotion()) {
                    ny = by + 1;
                    landed = true;
                    break;
                }
            }
        }
        if (ny < y) {
            fallDistance += (float) (y - ny);
        }
        setPos(nx, ny, nz);
        onGround = landed;
        double drag = landed ? 0.546 : 0.91;
        deltaMovement = new Vec3(motion.x * drag, landed ? 0 : motion.y * 0.98, motion.z * drag);
        if (landed && fallDistance > 0) {
            checkFallDamage(fallDistance);
            fallDistance = 0;
        }
    }

    protected void checkFallDamage(float distance) {
    }

    public CompoundTag save(CompoundTag tag) {
        tag.putString("id", BuiltInRegistries.ENTITY_TYPE.getKey(type).toString());
        return saveWithoutId(tag);
    }

    public CompoundTag saveWithoutId(CompoundTag tag) {
        // Position is written under X, Y and Z, and tags as a compound of true flags, while the
        // game writes Pos and Rotation lists and Tags as a list of strings, so a save from one
        // does not load in the other.
        tag.putDouble("X", x);
        tag.putDouble("Y", y);
        tag.putDouble("Z", z);
        tag.putFloat("YRot", yRot);
        tag.putFloat("XRot", xRot);
        tag.putUUID("UUID", uuid);
        CompoundTag tagList = new CompoundTag();
        tags.forEach(t -> tagList.putBoolean(t, true));
        tag.put("Tags", tagList);
        tag.put("NeoForgeData", persistentData.copy());
        addAdditionalSaveData(tag);
        return tag;
    }

    public void load(CompoundTag tag) {
        setPos(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z"));
        yRot = tag.getFloat("YRot");
        xRot = tag.getFloat("XRot");
        if (tag.hasUUID("UUID")) {
            uuid = tag.getUUID("UUID");
        }
        tags.clear();
        tags.addAll(tag.getCompound("Tags").getAllKeys());
        persistentData = tag.getCompound("NeoForgeData").copy();
        readAdditionalSaveData(tag);
    }

    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    public enum RemovalReason {
        KILLED, DISCARDED, UNLOADED_TO_CHUNK, CHANGED_DIMENSION
    }
}

package dev.elviza.eldritchexpansion.control;

import io.redspace.ironsspellbooks.registries.SoundRegistry;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.Container;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;

public final class EldritchSpellRuntimeManager {
    private static final Map<UUID, AbyssalMawLink> ACTIVE_MAWS = new HashMap<>();
    private static final Map<UUID, SummonedCloneState> ACTIVE_FRACTAL_CLONES = new HashMap<>();
    private static final Map<UUID, LootHijackState> ACTIVE_LOOT_HIJACKS = new HashMap<>();
    private static final Map<UUID, ParticleDeconstructionState> ACTIVE_PARTICLE_DECONSTRUCTIONS = new HashMap<>();

    private record SummonedCloneState(UUID groupId, UUID entityId, boolean cloneEntity, ResourceKey<Level> dimension, long expiresAt) {
    }

    private static final class FractalLegionGroupState {
        private final UUID groupId;
        private final ResourceKey<Level> dimension;
        private final List<UUID> memberIds;
        private final long expiresAt;
        private float sharedHealth;
        private final float maxHealth;

        private FractalLegionGroupState(UUID groupId, ResourceKey<Level> dimension, List<UUID> memberIds, float sharedHealth,
                float maxHealth, long expiresAt) {
            this.groupId = groupId;
            this.dimension = dimension;
            this.memberIds = memberIds;
            this.sharedHealth = sharedHealth;
            this.maxHealth = maxHealth;
            this.expiresAt = expiresAt;
        }

        private UUID groupId() {
            return this.groupId;
        }

        private ResourceKey<Level> dimension() {
            return this.dimension;
        }

        private List<UUID> memberIds() {
            return this.memberIds;
        }

        private long expiresAt() {
            return this.expiresAt;
        }
    }

    private record WorldThreadState(UUID casterId, ResourceKey<Level> dimension, int chunkX, int chunkZ, WorldThreadMode mode, long expiresAt) {
    }

    private record LootHijackState(UUID playerId, ResourceKey<Level> dimension, long expiresAt) {
    }

    private record ParticleDeconstructionState(UUID playerId, ResourceKey<Level> dimension, long expiresAt) {
    }

    private static final class AbyssalMawLink {
        private final UUID casterId;
        private final ResourceKey<Level> dimension;
        private final int spellLevel;
        private final double range;
        private final long expiresAt;
        private long nextPulseTick;

        private AbyssalMawLink(UUID casterId, ResourceKey<Level> dimension, int spellLevel, double range, long expiresAt, long nextPulseTick) {
            this.casterId = casterId;
            this.dimension = dimension;
            this.spellLevel = spellLevel;
            this.range = range;
            this.expiresAt = expiresAt;
            this.nextPulseTick = nextPulseTick;
        }
    }

    private static void updateParticleDeconstructions(MinecraftServer server) {
        Iterator<Map.Entry<UUID, ParticleDeconstructionState>> iterator = ACTIVE_PARTICLE_DECONSTRUCTIONS.entrySet().iterator();

        while (iterator.hasNext()) {
            ParticleDeconstructionState state = iterator.next().getValue();
            LivingEntity entity = resolveLivingEntity(server, state.dimension(), state.playerId());
            // The state is dropped once its player is missing, dead or past the expiry tick, or
            // when the entity found is not a ServerPlayer.
            if (!(entity instanceof ServerPlayer player) || !player.isAlive() || player.serverLevel().getGameTime() > state.expiresAt()) {
                iterator.remove();
                continue;
            }

            ServerLevel serverLevel = player.serverLevel();
            for (ItemEntity itemEntity : serverLevel.getEntitiesOfClass(ItemEntity.class, player.getBoundingBox().inflate(18.0D))) {
                Vec3 pull = player.position().add(0.0D, 0.5D, 0.0D).subtract(itemEntity.position());
                // An item sitting at the pull point is skipped, because normalizing a zero vector
                // gives no direction.
                if (pull.lengthSqr() < 0.0001D) {
                    continue;
                }

                // Keeping 45% of the old motion and adding a 0.25 pull toward the spot half a
                // block above the player's feet.
                itemEntity.setDeltaMovement(itemEntity.getDeltaMovement().scale(0.45D).add(pull.normalize().scale(0.25D)));
                itemEntity.hurtMarked = true;
                itemEntity.addTag("eldritch_particle_condensed");
            }

            // Merging the inventory only runs every 4 game ticks, while items are pulled in every
            // tick.
            if (serverLevel.getGameTime() % 4L == 0L) {
                condensePlayerInventory(player);
            }
        }
    }

    private static void discardFractalGroup(MinecraftServer server, FractalLegionGroupState groupState) {
        ServerLevel serverLevel = server.getLevel(groupState.dimension());
        // If the dimension isn't loaded, the members stay in ACTIVE_FRACTAL_CLONES.
        if (serverLevel == null) {
            return;
        }

        for (UUID memberId : groupState.memberIds()) {
            // Each member is taken out of the clone map no matter what, but only entities flagged
            // as clones are discarded, so any non-clone member stays in the world.
            SummonedCloneState state = ACTIVE_FRACTAL_CLONES.remove(memberId);
            Entity entity = serverLevel.getEntity(memberId);
            if (state != null && state.cloneEntity() && entity != null) {
                entity.discard();
            }
        }
    }

    private static boolean canArchitectReplace(ServerLevel serverLevel, BlockPos pos) {
        BlockState state = serverLevel.getBlockState(pos);
        // Negative destroy speed marks unbreakable blocks such as bedrock; air and any breakable
        // block may be replaced.
        return state.isAir() || state.getDestroySpeed(serverLevel, pos) >= 0.0F;
    }

    private static AABB getChunkBounds(int chunkX, int chunkZ) {
        double minX = chunkX * 16.0D;
        double minZ = chunkZ * 16.0D;
        // The box covers the whole 16x16 column from y -64 to 384.
        return new AABB(minX, -64.0D, minZ, minX + 16.0D, 384.0D, minZ + 16.0D);
    }

    private static void updateWorldThreadGrowth(ServerLevel serverLevel, WorldThreadState state) {
        // Growth runs only on even game ticks, with up to 100 random columns each time.
        if ((serverLevel.getGameTime() % 2L) != 0L) {
            return;
        }

        for (int attempt = 0; attempt < 100; attempt++) {
            int x = state.chunkX() * 16 + serverLevel.random.nextInt(16);
            int z = state.chunkZ() * 16 + serverLevel.random.nextInt(16);
            int topY = serverLevel.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
            int minY = Math.max(serverLevel.getMinBuildHeight(), topY - 8);

            // Scans at most 9 blocks down from the surface and acts only on the first block that
            // can be bonemealed or that ticks randomly, giving it three boosts.
            for (int y = topY; y >= minY; y--) {
                BlockPos currentPos = new BlockPos(x, y, z);
                BlockState currentState = serverLevel.getBlockState(currentPos);
                if (currentState.getBlock() instanceof BonemealableBlock bonemealableBlock
                        && bonemealableBlock.isValidBonemealTarget(serverLevel, currentPos, currentState)) {
                    for (int boost = 0; boost < 3; boost++) {
                        bonemealableBlock.performBonemeal(serverLevel, serverLevel.random, currentPos, currentState);
                    }
                    break;
                }

                if (currentState.isRandomlyTicking()) {
                    for (int boost = 0; boost < 3; boost++) {
                        currentState.randomTick(serverLevel, currentPos, serverLevel.random);
                    }
                    break;
                }
            }
        }
    }

    private static void updateWorldThreadGravity(ServerLevel serverLevel, LivingEntity caster, WorldThreadState state, AABB chunkBounds) {
        for (Entity entity : serverLevel.getEntities(caster, chunkBounds, Entity::isAlive)) {
            // The caster and anyone allied with it in either direction are skipped; if there is no
            // caster, every entity is affected.
            if (entity instanceof LivingEntity livingEntity && caster != null && (livingEntity == caster || caster.isAlliedTo(livingEntity)
                    || livingEntity.isAlliedTo(caster))) {
                continue;
            }

            // Gravity is turned off and motion damped by 8% a tick. Slow Falling lasts 10 ticks,
            // so it has to be reapplied while the effect goes on.
            entity.setNoGravity(true);
            entity.setDeltaMovement(entity.getDeltaMovement().multiply(0.92D, 0.92D, 0.92D));
            entity.hurtMarked = true;

            if (entity instanceof LivingEntity livingEntity) {
                livingEntity.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 10, 0, false, false, true));
            }
        }
    }

    private static void updateWorldThreadFortune(ServerLevel serverLevel, AABB chunkBounds) {
        for (ServerPlayer player : serverLevel.getEntitiesOfClass(ServerPlayer.class, chunkBounds)) {
            // Luck III for 30 ticks, refreshed for every player inside the chunk box.
            player.addEffect(new MobEffectInstance(MobEffects.LUCK, 30, 2, false, false, true));
        }
    }

    private static void triggerExplosionImplosion(ServerLevel serverLevel, Vec3 center, LivingEntity caster) {
        AABB bounds = new AABB(center.x - 10.0D, center.y - 10.0D, center.z - 10.0D, center.x + 10.0D, center.y + 10.0D, center.z + 10.0D);
        for (Entity entity : serverLevel.getEntities(caster, bounds, Entity::isAlive)) {
            Vec3 pull = center.subtract(entity.position());
            // Entities at the centre are skipped to avoid normalizing a zero vector.
            if (pull.lengthSqr() <= 0.0001D) {
                continue;
            }

            entity.setDeltaMovement(entity.getDeltaMovement().scale(0.2D).add(pull.normalize().scale(1.1D)));
            entity.hurtMarked = true;

            // Every entity is pulled in, but only non-allies take the 10 magic damage, and no one
            // is damaged without a caster.
            if (entity instanceof LivingEntity livingEntity && caster != null && !caster.isAlliedTo(livingEntity) && !livingEntity.isAlliedTo(caster)) {
                livingEntity.hurt(caster.damageSources().magic(), 10.0F);
            }
        }

        sendSpellParticles(serverLevel, ParticleTypes.REVERSE_PORTAL, center.x, center.y, center.z, 40, 0.8D, 0.8D, 0.8D, 0.04D);
    }

    private static boolean isLootHijackActive(Player player) {
        LootHijackState state = ACTIVE_LOOT_HIJACKS.get(player.getUUID());
        // The state only counts while the player is in the dimension it was started in.
        return state != null && player.level().dimension() == state.dimension();
    }

    private static boolean isParticleDeconstructionActive(Player player) {
        ParticleDeconstructionState state = ACTIVE_PARTICLE_DECONSTRUCTIONS.get(player.getUUID());
        return state != null && player.level().dimension() == state.dimension();
    }

    /**
     * Each non-empty slot is doubled, either into a new slot or by growing a matching stack. Slots
     * filled during the loop are visited again later in the same pass.
     */
    private static void duplicateContainerContents(Container container) {
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack stack = container.getItem(slot);
            if (stack.isEmpty()) {
                continue;
            }

            // If an empty slot is found first, the copy has already been placed there and -1 comes
            // back, so the stack is not grown as well.
            int duplicateSlot = findContainerMergeSlot(container, stack);
            if (duplicateSlot >= 0) {
                container.getItem(duplicateSlot).grow(stack.getCount());
            }
        }

        container.setChanged();
    }

    // Places a copy into the first empty slot (returning -1), or returns the first slot holding the same item.
    private static int findContainerMergeSlot(Container container, ItemStack stack) {
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack existing = container.getItem(slot);
            if (existing.isEmpty()) {
                container.setItem(slot, stack.copy());
                return -1;
            }

            // Returns the first matching slot only if no empty slot comes before it; the scan
            // stops at the first empty or matching slot.
            if (ItemStack.isSameItemSameComponents(existing, stack)) {
                return slot;
            }
        }

        return -1;
    }

    private static void condensePlayerInventory(ServerPlayer player) {
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack base = inventory.getItem(slot);
            if (base.isEmpty()) {
                continue;
            }

            for (int otherSlot = slot + 1; otherSlot < inventory.getContainerSize(); otherSlot++) {
                ItemStack other = inventory.getItem(otherSlot);
                if (other.isEmpty() || !ItemStack.isSameItemSameComponents(base, other)) {
                    continue;
                }

                // Later matching stacks are merged into the first slot holding that item, and
                // their slots are emptied, so each item ends up in a single slot.
                base.grow(other.getCount());
                inventory.setItem(otherSlot, ItemStack.EMPTY);
            }
        }

        inventory.setChanged();
    }

    private static void decayBlock(ServerLevel serverLevel, BlockPos pos, LivingEntity caster) {
        BlockState state = serverLevel.getBlockState(pos);
        // Air, blocks with a block entity, and unbreakable blocks are left alone.
        if (state.isAir() || state.hasBlockEntity() || state.getDestroySpeed(serverLevel, pos) < 0.0F) {
            return;
        }

        BlockState decayedState = null;
        if (state.is(BlockTags.BASE_STONE_OVERWORLD) || state.is(Blocks.DEEPSLATE) || state.is(Blocks.TUFF)) {
            decayedState = Blocks.GRAVEL.defaultBlockState();
        } else if (state.is(Blocks.COBBLESTONE) || state.is(Blocks.COBBLED_DEEPSLATE)) {
            decayedState = Blocks.SAND.defaultBlockState();
        } else if (state.is(BlockTags.LOGS) || state.is(BlockTags.PLANKS)) {
            decayedState = Blocks.AIR.defaultBlockState();
        } else if (state.is(Tags.Blocks.ORES)) {
            breakAbyssalBlock(serverLevel, caster, pos);
            return;
        }

        if (decayedState != null) {
            serverLevel.setBlockAndUpdate(pos, decayedState);
        }
    }

    private static BlockPos minCorner(BlockPos first, BlockPos second) {
        return new BlockPos(Math.min(first.getX(), second.getX()), Math.min(first.getY(), second.getY()), Math.min(first.getZ(), second.getZ()));
    }

    private static BlockPos maxCorner(BlockPos first, BlockPos second) {
        return new BlockPos(Math.max(first.getX(), second.getX()), Math.max(first.getY(), second.getY()), Math.max(first.getZ(), second.getZ()));
    }

    private static BlockState getTransmutedOre(ServerLevel serverLevel, BlockPos pos) {
        BlockState currentState = serverLevel.getBlockState(pos);
        // Counts as deep when it is deepslate or below y 0, and then picks from the deepslate ore
        // set.
        boolean deep = currentState.is(Blocks.DEEPSLATE) || pos.getY() < 0;

        if (serverLevel.dimension() == Level.NETHER) {
            // In the Nether, about 8% of picks give ancient debris; the rest are split evenly
            // between gold and quartz ore.
            if (serverLevel.random.nextFloat() < 0.08F) {
                return Blocks.ANCIENT_DEBRIS.defaultBlockState();
            }
            return serverLevel.random.nextBoolean() ? Blocks.NETHER_GOLD_ORE.defaultBlockState() : Blocks.NETHER_QUARTZ_ORE.defaultBlockState();
        }

        if (serverLevel.dimension() == Level.END) {
            return serverLevel.random.nextBoolean() ? Blocks.AMETHYST_BLOCK.defaultBlockState() : Blocks.OBSIDIAN.defaultBlockState();
        }

        Block[] surfaceOres = {
                Blocks.COAL_ORE, Blocks.COPPER_ORE, Blocks.IRON_ORE, Blocks.REDSTONE_ORE,
                Blocks.LAPIS_ORE, Blocks.GOLD_ORE, Blocks.DIAMOND_ORE, Blocks.EMERALD_ORE
        };
        Block[] deepOres = {
                Blocks.DEEPSLATE_COAL_ORE, Blocks.DEEPSLATE_COPPER_ORE, Blocks.DEEPSLATE_IRON_ORE, Blocks.DEEPSLATE_REDSTONE_ORE,
                Blocks.DEEPSLATE_LAPIS_ORE, Blocks.DEEPSLATE_GOLD_ORE, Blocks.DEEPSLATE_DIAMOND_ORE, Blocks.DEEPSLATE_EMERALD_ORE
        };
        Block[] pool = deep ? deepOres : surfaceOres;
        return pool[serverLevel.random.nextInt(pool.length)].defaultBlockState();
    }

    private static void updateAbyssalMaws(MinecraftServer server) {
        Iterator<Map.Entry<UUID, AbyssalMawLink>> iterator = ACTIVE_MAWS.entrySet().iterator();

        while (iterator.hasNext()) {
            AbyssalMawLink link = iterator.next().getValue();
            LivingEntity caster = resolveLivingEntity(server, link.dimension, link.casterId);
            // A link ends once its caster can't be found in the stored dimension, has died, or its
            // expiry tick has passed; removal goes through the iterator so the map is not changed
            // mid-loop.
            if (caster == null || !caster.isAlive() || caster.level().getGameTime() > link.expiresAt) {
                iterator.remove();
                continue;
            }

            long gameTime = caster.level().getGameTime();
            attractAbyssalDrops(caster, link);
            // Drops are pulled every tick, but blocks are mined only every 10 ticks, starting from
            // the stored nextPulseTick.
            if (gameTime < link.nextPulseTick) {
                continue;
            }

            mineAbyssalPulse(caster, link);
            // The next pulse is timed from the current game time rather than the old target, so a
            // late tick never triggers a burst of catch-up pulses.
            link.nextPulseTick = gameTime + 10L;
        }
    }

    private static void mineAbyssalPulse(LivingEntity caster, AbyssalMawLink link) {
        if (!(caster.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        BlockHitResult hitResult = raycastBlock(caster, link.range);
        if (hitResult == null) {
            return;
        }

        BlockPos center = hitResult.getBlockPos();
        for (int first = -1; first <= 1; first++) {
            for (int second = -1; second <= 1; second++) {
                // The 3x3 layer lies flat against the face that was hit: for an X-axis face it
                // spreads over Y and Z, and so on, so a pulse never digs deeper than one block.
                BlockPos pos = switch (hitResult.getDirection().getAxis()) {
                    case X -> center.offset(0, first, second);
                    case Y -> center.offset(first, 0, second);
                    case Z -> center.offset(first, second, 0);
                };
                breakAbyssalBlock(serverLevel, caster, pos);
            }
        }

        Vec3 hitLocation = hitResult.getLocation();
        sendSpellParticles(serverLevel, ParticleTypes.SOUL_FIRE_FLAME, hitLocation.x, hitLocation.y, hitLocation.z, 18, 0.75D, 0.75D, 0.75D, 0.02D);
        sendSpellParticles(serverLevel, ParticleTypes.LARGE_SMOKE, hitLocation.x, hitLocation.y, hitLocation.z, 12, 0.65D, 0.65D, 0.65D, 0.01D);
        serverLevel.playSound(null, hitLocation.x, hitLocation.y, hitLocation.z, SoundRegistry.EARTHQUAKE_IMPACT.get(), caster.getSoundSource(), 0.8F,
                0.9F + serverLevel.random.nextFloat() * 0.1F);
    }

    private static void attractAbyssalDrops(LivingEntity caster, AbyssalMawLink link) {
        if (!(caster.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        // Range never drops below 32 blocks and is 4 blocks past the mining reach, so blocks
        // broken at the far edge still have their drops pulled.
        double attractionRange = Math.max(32.0D, link.range + 4.0D);
        Vec3 pullTarget = caster.getEyePosition().subtract(0.0D, 0.35D, 0.0D);
        for (ItemEntity itemEntity : serverLevel.getEntitiesOfClass(ItemEntity.class, caster.getBoundingBox().inflate(attractionRange))) {
            if (!itemEntity.isAlive()) {
                continue;
            }

            Vec3 offset = pullTarget.subtract(itemEntity.position());
            double distance = offset.length();
            // An item already at the target is skipped, because normalizing a near-zero vector has
            // no meaningful direction.
            if (distance <= 0.0001D) {
                continue;
            }

            itemEntity.setPickUpDelay(0);
            // Pull strength grows as items get closer: at range 32 an item 32 blocks away moves at
            // 0.45, one 12 blocks away at 0.45 + 20 * 0.09 = 2.25, and the cap is 2.4.
            Vec3 pull = offset.normalize()
                    .scale(Math.min(2.4D, 0.45D + (attractionRange - distance) * 0.09D));
            Vec3 blendedMotion = itemEntity.getDeltaMovement().scale(0.35D).add(pull);
            // Items below the target get at least 0.16 upward speed, so gravity can't keep them on
            // the ground.
            if (offset.y > 0.0D) {
                blendedMotion = new Vec3(blendedMotion.x, Math.max(blendedMotion.y, 0.16D), blendedMotion.z);
            }
            itemEntity.setDeltaMovement(blendedMotion);
            // hasImpulse makes the server send the new motion to clients.
            itemEntity.hasImpulse = true;
        }
    }

    private static void breakAbyssalBlock(ServerLevel serverLevel, LivingEntity caster, BlockPos pos) {
        if (!serverLevel.isLoaded(pos)) {
            return;
        }

        BlockState state = serverLevel.getBlockState(pos);
        if (state.isAir() || state.liquid() || state.getDestroySpeed(serverLevel, pos) < 0.0F) {
            return;
        }

        // The block entity is read before the block is removed, because after removeBlock it is no
        // longer there to pass on to the drop logic.
        BlockEntity blockEntity = state.hasBlockEntity() ? serverLevel.getBlockEntity(pos) : null;
        // Ores are mined with a Fortune III netherite pickaxe and everything else with a plain
        // one, so only ores get bonus drops.
        ItemStack tool = buildMiningTool(serverLevel, state.is(Tags.Blocks.ORES));
        serverLevel.levelEvent(2001, pos, Block.getId(state));
        // The break particles and sound are sent before removal, so they show even when
        // removeBlock then fails; on failure nothing drops and the method returns.
        if (!serverLevel.removeBlock(pos, false)) {
            return;
        }

        // A player caster goes through playerDestroy so player-specific drop handling applies; any
        // other caster gets dropResources with the same tool.
        if (caster instanceof Player player) {
            state.getBlock().playerDestroy(serverLevel, player, pos, state, blockEntity, tool);
        } else {
            Block.dropResources(state, serverLevel, pos, blockEntity, caster, tool);
        }
    }

    private static ItemStack buildMiningTool(ServerLevel serverLevel, boolean fortune) {
        ItemStack tool = new ItemStack(Items.NETHERITE_PICKAXE);
        if (!fortune) {
            return tool;
        }

        Holder<Enchantment> fortuneHolder = serverLevel.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.FORTUNE);
        EnchantmentHelper.updateEnchantments(tool, mutable -> mutable.set(fortuneHolder, 3));
        return tool;
    }

    private static BlockHitResult raycastBlock(LivingEntity caster, double range) {
        Vec3 eyePosition = caster.getEyePosition();
        Vec3 lookVector = caster.getLookAngle();
        Vec3 end = eyePosition.add(lookVector.scale(range));
        // Fluids are ignored, so the ray passes through water and lava.
        BlockHitResult hitResult = caster.level().clip(new ClipContext(eyePosition, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, caster));
        // Only a block hit comes back; a miss gives null, so callers must check for it.
        return hitResult.getType() == HitResult.Type.BLOCK ? hitResult : null;
    }
}

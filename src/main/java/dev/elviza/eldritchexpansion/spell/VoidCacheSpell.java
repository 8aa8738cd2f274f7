/*
 * Runs an instant, single-level Eldritch spell that, for a server-side player caster, first pulls
 * nearby pickable dropped items into a container obtained from VoidCacheMenu.loadFromPlayer, then
 * opens a VoidCacheMenu over that same container. Absorption tops up matching stacks before using
 * one empty slot. An item entity is removed only when its whole stack fits. Particles and a sound
 * follow, and the base class onCast always runs last.
 */
package dev.elviza.eldritchexpansion.spell;

import dev.elviza.eldritchexpansion.EldritchExpansion;
import dev.elviza.eldritchexpansion.forge.VoidCacheMenu;

import io.redspace.ironsspellbooks.api.config.DefaultConfig;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.CastType;
import io.redspace.ironsspellbooks.api.spells.SpellAnimations;
import io.redspace.ironsspellbooks.api.spells.SpellRarity;
import io.redspace.ironsspellbooks.api.util.AnimationHolder;
import io.redspace.ironsspellbooks.registries.SoundRegistry;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Void Cache — legendary utility (Eldritch).
 *
 * Opens a 54-slot void menu. On cast it also sucks in any nearby
 * {@link ItemEntity}s within 8 blocks and merges them into the cache. The
 * cache contents are loaded from the player via {@link VoidCacheMenu}.
 *
 * The spell has a single level — {@code maxLevel = 1}.
 */
public class VoidCacheSpell extends AbstractSpell {
    private static final int MAX_LEVEL = 1;

    private final ResourceLocation spellId = EldritchExpansion.id("void_cache");

    /**
     * A five-second cooldown and a max level of 1 mean the spell's strength never scales with
     * level.
     */
    private final DefaultConfig defaultConfig = new DefaultConfig()
            .setMinRarity(SpellRarity.LEGENDARY)
            .setSchoolResource(SchoolRegistry.ELDRITCH_RESOURCE)
            .setMaxLevel(MAX_LEVEL)
            .setCooldownSeconds(5.0)
            .build();

    /**
     * Mana cost and spell power stay flat (per-level increments are 0), matching the single level;
     * castTime 10 is set even though the cast type is INSTANT.
     */
    public VoidCacheSpell() {
        this.baseManaCost = 25;
        this.manaCostPerLevel = 0;
        this.baseSpellPower = 1;
        this.spellPowerPerLevel = 0;
        this.castTime = 10;
    }

    @Override
    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        // The 54 shown to the player is a literal here and is not read from the container.
        return List.of(
                Component.translatable("ui.eldritch_expansion.void_cache_slots", 54)
        );
    }

    @Override public CastType getCastType() { return CastType.INSTANT; }
    @Override public DefaultConfig getDefaultConfig() { return defaultConfig; }
    @Override public ResourceLocation getSpellResource() { return spellId; }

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
        return SpellAnimations.SELF_CAST_ANIMATION;
    }

    @Override
    public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource castSource, MagicData playerMagicData) {
        // Non-player casters and client-side calls skip the absorb and menu logic entirely, but
        // still reach super.onCast below.
        if (entity instanceof ServerPlayer serverPlayer && level instanceof ServerLevel serverLevel) {
            // This one container instance is filled by the absorb loop and then handed to the
            // menu, so items absorbed here are already visible when the menu opens.
            SimpleContainer voidContainer = VoidCacheMenu.loadFromPlayer(serverPlayer);

            // Auto-absorb nearby dropped items into the cache.
            for (ItemEntity itemEntity : serverLevel.getEntitiesOfClass(ItemEntity.class,
                    serverPlayer.getBoundingBox().inflate(8.0),
                    ie -> ie.isAlive() && !ie.hasPickUpDelay())) {
                // Minecraft's ItemEntity.getItem returns the entity's own stack, so grow/shrink
                // below move items directly out of the dropped entity and any leftover stays on
                // it.
                ItemStack remaining = itemEntity.getItem();

                // Stack onto existing slots first.
                for (int i = 0; i < voidContainer.getContainerSize() && !remaining.isEmpty(); i++) {
                    ItemStack slot = voidContainer.getItem(i);
                    if (slot.isEmpty()) continue;
                    if (!ItemStack.isSameItemSameComponents(slot, remaining)) continue;
                    // For example, a matching slot holding 60 of a 64-max item has space 4; with
                    // 10 remaining, take is 4, the slot becomes 64 and 6 remain for the next pass.
                    int space = slot.getMaxStackSize() - slot.getCount();
                    if (space <= 0) continue;
                    int take = Math.min(space, remaining.getCount());
                    slot.grow(take);
                    remaining.shrink(take);
                }
                // Drop into first free slot.
                for (int i = 0; i < voidContainer.getContainerSize() && !remaining.isEmpty(); i++) {
                    if (voidContainer.getItem(i).isEmpty()) {
                        // split(count) moves the entire remainder into the slot and empties
                        // remaining, so the loop breaks after the first empty slot. Continuing the
                        // example, the 6 left over fill one free slot.
                        voidContainer.setItem(i, remaining.split(remaining.getCount()));
                        break;
                    }
                }
                // If no slot could accept items the entity stays in the world untouched; if some
                // were stacked, it keeps only the shrunken remainder.
                if (remaining.isEmpty()) {
                    itemEntity.discard();
                }
            }

            // Open the cache menu for the player.
            serverPlayer.openMenu(new MenuProvider() {
                @Override
                public Component getDisplayName() {
                    return Component.translatable("container.eldritch_expansion.void_cache");
                }

                @Override
                public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player p) {
                    return new VoidCacheMenu(containerId, playerInventory, voidContainer);
                }
            });

            Vec3 pos = serverPlayer.getEyePosition();
            // 18 reverse-portal particles at eye height, spread 0.3/0.4/0.3 with speed 0.05.
            serverLevel.sendParticles(ParticleTypes.REVERSE_PORTAL,
                    pos.x, pos.y, pos.z, 18, 0.3, 0.4, 0.3, 0.05);
            // A null player argument sends the sound to everyone in range, caster included.
            serverLevel.playSound(null, serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ(),
                    SoundEvents.CHORUS_FRUIT_TELEPORT, serverPlayer.getSoundSource(), 0.7f, 0.45f);
        }

        super.onCast(level, spellLevel, entity, castSource, playerMagicData);
    }
}

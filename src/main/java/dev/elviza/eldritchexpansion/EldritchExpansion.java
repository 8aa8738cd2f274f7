/*
 * Mod entry point: the constructor registers the mod's spells, blocks, items, block entities and
 * menus on the mod event bus, hooks network payload registration there, and subscribes the
 * compulsion and spell runtime managers' handlers to the game event bus. Client screens, payload
 * receivers and render hooks are wired only when FMLEnvironment.dist is CLIENT. id() builds
 * resource locations in the mod's namespace for the rest of the code.
 */
package dev.elviza.eldritchexpansion;

import com.mojang.logging.LogUtils;

import dev.elviza.eldritchexpansion.client.EldritchExpansionClient;
import dev.elviza.eldritchexpansion.client.HumanoidThrallSitClient;
import dev.elviza.eldritchexpansion.client.MutableVisageClient;
import dev.elviza.eldritchexpansion.client.SkyfallCelestialClient;
import dev.elviza.eldritchexpansion.control.EldritchCompulsionManager;
import dev.elviza.eldritchexpansion.control.EldritchSpellRuntimeManager;
import dev.elviza.eldritchexpansion.forge.EldritchExpansionBlockEntities;
import dev.elviza.eldritchexpansion.forge.EldritchExpansionBlocks;
import dev.elviza.eldritchexpansion.forge.EldritchExpansionItems;
import dev.elviza.eldritchexpansion.forge.EldritchExpansionMenus;
import dev.elviza.eldritchexpansion.network.EldritchExpansionNetwork;
import dev.elviza.eldritchexpansion.spell.EldritchExpansionSpells;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

/**
 * The annotation value must match the mod id declared in the mod metadata, or the loader will not
 * construct this class.
 */
@Mod(EldritchExpansion.MOD_ID)
public final class EldritchExpansion {
    public static final String MOD_ID = "eldritch_expansion";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * The mod bus passed in carries registry and payload registration events, while
     * NeoForge.EVENT_BUS carries the runtime game events the managers react to.
     */
    public EldritchExpansion(IEventBus modEventBus, ModContainer modContainer) {
        EldritchExpansionSpells.register(modEventBus);
        EldritchExpansionBlocks.register(modEventBus);
        EldritchExpansionItems.register(modEventBus);
        EldritchExpansionBlockEntities.register(modEventBus);
        EldritchExpansionMenus.register(modEventBus);

        // Payload registration is a mod-bus event, so it must be added to modEventBus and not to
        // the game bus.
        modEventBus.addListener(EldritchExpansionNetwork::registerPayloadHandlers);

        // addListener infers each event type from the handler's parameter, so one line per handler
        // is enough; these cover server ticks and shutdown, interaction, targeting, death, damage
        // and drops for compelled creatures.
        NeoForge.EVENT_BUS.addListener(EldritchCompulsionManager::onServerTick);
        NeoForge.EVENT_BUS.addListener(EldritchCompulsionManager::onServerStopped);
        NeoForge.EVENT_BUS.addListener(EldritchCompulsionManager::onEntityInteract);
        NeoForge.EVENT_BUS.addListener(EldritchCompulsionManager::onEntityJoinLevel);
        NeoForge.EVENT_BUS.addListener(EldritchCompulsionManager::onLivingChangeTarget);
        NeoForge.EVENT_BUS.addListener(EldritchCompulsionManager::onLivingDeath);
        NeoForge.EVENT_BUS.addListener(EldritchCompulsionManager::onLivingIncomingDamage);
        NeoForge.EVENT_BUS.addListener(EldritchCompulsionManager::onLivingDrops);
        // The spell runtime manager also listens to server tick, shutdown, death, damage and
        // drops, alongside block, item, container, enchanting, pickup, explosion and spell
        // cast/cooldown events.
        NeoForge.EVENT_BUS.addListener(EldritchSpellRuntimeManager::onBlockBreak);
        NeoForge.EVENT_BUS.addListener(EldritchSpellRuntimeManager::onLivingIncomingDamage);
        NeoForge.EVENT_BUS.addListener(EldritchSpellRuntimeManager::onLivingDeath);
        NeoForge.EVENT_BUS.addListener(EldritchSpellRuntimeManager::onProjectileImpact);
        NeoForge.EVENT_BUS.addListener(EldritchSpellRuntimeManager::onLivingDrops);
        NeoForge.EVENT_BUS.addListener(EldritchSpellRuntimeManager::onItemFished);
        NeoForge.EVENT_BUS.addListener(EldritchSpellRuntimeManager::onPlayerContainerOpen);
        NeoForge.EVENT_BUS.addListener(EldritchSpellRuntimeManager::onEnchantLevelSet);
        NeoForge.EVENT_BUS.addListener(EldritchSpellRuntimeManager::onItemPickup);
        NeoForge.EVENT_BUS.addListener(EldritchSpellRuntimeManager::onXpPickup);
        NeoForge.EVENT_BUS.addListener(EldritchSpellRuntimeManager::onRightClickBlock);
        NeoForge.EVENT_BUS.addListener(EldritchSpellRuntimeManager::onRightClickItem);
        NeoForge.EVENT_BUS.addListener(EldritchSpellRuntimeManager::onExplosionStart);
        NeoForge.EVENT_BUS.addListener(EldritchSpellRuntimeManager::onServerTick);
        NeoForge.EVENT_BUS.addListener(EldritchSpellRuntimeManager::onServerStopped);
        NeoForge.EVENT_BUS.addListener(EldritchSpellRuntimeManager::onSpellPreCast);
        NeoForge.EVENT_BUS.addListener(EldritchSpellRuntimeManager::onSpellCooldownAdded);

        // Everything inside touches client-only screens and rendering, so it runs only on the
        // physical client.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            modEventBus.addListener(EldritchExpansionClient::registerMenuScreens);
            // Client payload handling is handed to the network class as callbacks, set only in
            // this client branch.
            EldritchExpansionNetwork.setEldritchResearchScreenReceiver(
                    EldritchExpansionClient::handleOpenEldritchResearchScreen
            );
            EldritchExpansionNetwork.setSkyfallCelestialReceiver(SkyfallCelestialClient::handlePayload);
            NeoForge.EVENT_BUS.addListener(EldritchExpansionClient::onClientTick);
            NeoForge.EVENT_BUS.addListener(HumanoidThrallSitClient::onRenderLivingPre);
            NeoForge.EVENT_BUS.addListener(HumanoidThrallSitClient::onRenderLivingPost);
            NeoForge.EVENT_BUS.addListener(MutableVisageClient::onRenderBlockHighlight);
            NeoForge.EVENT_BUS.addListener(SkyfallCelestialClient::onRenderSkyStage);
        }
    }

    /**
     * Example: id("void_cache") yields eldritch_expansion:void_cache.
     */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }
}

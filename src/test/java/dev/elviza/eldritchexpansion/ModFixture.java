package dev.elviza.eldritchexpansion;

import dev.elviza.eldritchexpansion.control.EldritchCompulsionManager;
import dev.elviza.eldritchexpansion.forge.EldritchExpansionBlockEntities;
import dev.elviza.eldritchexpansion.forge.EldritchExpansionBlocks;
import dev.elviza.eldritchexpansion.forge.EldritchExpansionItems;
import dev.elviza.eldritchexpansion.forge.EldritchExpansionMenus;

import example.Loader;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

/**
 * Loads the mod once through the example's loader, making the registrations EldritchExpansion's
 * constructor makes for the parts in the build, in its order; each test then plays in a new game.
 */
public abstract class ModFixture {
    private static boolean loaded;
    protected MinecraftServer server;
    protected ServerLevel level;
    protected ServerPlayer player;

    @BeforeAll
    static void loadMod() {
        if (loaded) {
            return;
        }
        IEventBus modBus = Loader.newModBus();
        EldritchExpansionBlocks.register(modBus);
        EldritchExpansionItems.register(modBus);
        EldritchExpansionBlockEntities.register(modBus);
        EldritchExpansionMenus.register(modBus);
        NeoForge.EVENT_BUS.addListener(EldritchCompulsionManager::onServerTick);
        NeoForge.EVENT_BUS.addListener(EldritchCompulsionManager::onServerStopped);
        NeoForge.EVENT_BUS.addListener(EldritchCompulsionManager::onEntityInteract);
        NeoForge.EVENT_BUS.addListener(EldritchCompulsionManager::onEntityJoinLevel);
        NeoForge.EVENT_BUS.addListener(EldritchCompulsionManager::onLivingChangeTarget);
        NeoForge.EVENT_BUS.addListener(EldritchCompulsionManager::onLivingDeath);
        NeoForge.EVENT_BUS.addListener(EldritchCompulsionManager::onLivingIncomingDamage);
        NeoForge.EVENT_BUS.addListener(EldritchCompulsionManager::onLivingDrops);
        Loader.postRegistryPhase(modBus);
        loaded = true;
    }

    @BeforeEach
    protected void startGame() {
        player = Loader.startServer();
        level = player.serverLevel();
        server = player.server;
    }

    @AfterEach
    protected void stopGame() {
        server.stopServer();
    }

    protected void tick(int ticks) {
        Loader.tick(server, ticks);
    }

    protected <T extends Entity> T spawn(EntityType<T> type, double x, double z) {
        T entity = type.create(level);
        entity.setPos(x, 64, z);
        level.addFreshEntity(entity);
        return entity;
    }
}

package dev.elviza.eldritchexpansion;

import example.Loader;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.CastSource;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

/**
 * Loads the mod once through the example's loader, as the game would; each test then plays in a
 * new game on the loader's stone floor, which stops after the test.
 */
public abstract class ModFixture {
    private static boolean loaded;
    protected MinecraftServer server;
    protected ServerLevel level;
    protected ServerPlayer player;

    @BeforeAll
    static void loadMod() throws ReflectiveOperationException {
        if (!loaded) {
            // The flag is set only after a load that did not throw, so a failed load is tried
            // again by the next class.
            Loader.loadMod(EldritchExpansion.class.getName());
            loaded = true;
        }
    }

    @BeforeEach
    protected void startGame() {
        // Every test gets a new server and player. The level and server are read from that player.
        player = Loader.startServer();
        level = player.serverLevel();
        server = player.server;
    }

    @AfterEach
    protected void stopGame() {
        // Stopping the server here keeps each test's game separate from the next.
        server.stopServer();
    }

    protected void tick(int ticks) {
        Loader.tick(server, ticks);
    }

    /** Casts as the player's spellbook would: the Iron's cast path, with mana and cooldown. */
    protected boolean cast(String spellName, int spellLevel) {
        return cast(spellName, spellLevel, CastSource.SPELLBOOK);
    }

    /** A scroll casts with no mana, and neither waits for a cooldown nor sets one. */
    protected boolean cast(String spellName, int spellLevel, CastSource source) {
        // Mana and cooldown apply except for scrolls. The cast uses no item, from the main hand.
        return SpellRegistry.getSpell(EldritchExpansion.id(spellName).toString())
                .attemptInitiateCast(ItemStack.EMPTY, spellLevel, level, player, source, source != CastSource.SCROLL, "mainhand");
    }

    protected void castFully(String spellName, int spellLevel) {
        castFully(spellName, spellLevel, CastSource.SPELLBOOK);
    }

    /** Casts with mana to spare and ticks until the cast has finished. */
    protected void castFully(String spellName, int spellLevel, CastSource source) {
        MagicData magicData = MagicData.getPlayerMagicData(player);
        // A thousand mana covers any cost, so a refusal points to something other than mana.
        magicData.setMana(1000);
        if (!cast(spellName, spellLevel, source)) {
            throw new AssertionError(spellName + " was refused");
        }
        // The cap of 200 ticks, ten seconds, stops a cast that never ends from hanging the test.
        // Nothing asserts that the cast finished.
        for (int i = 0; i < 200 && magicData.isCasting(); i++) {
            tick(1);
        }
    }

    protected void placeBlocks(BlockState state, int x1, int y1, int z1, int x2, int y2, int z2) {
        // The bounds are inclusive, so 3 to 6 fills four columns.
        for (int x = x1; x <= x2; x++) {
            for (int y = y1; y <= y2; y++) {
                for (int z = z1; z <= z2; z++) {
                    level.setBlockAndUpdate(new BlockPos(x, y, z), state);
                }
            }
        }
    }

    /**
     * Every spawn stands at y 64, the height the tests build at.
     */
    protected <T extends Entity> T spawn(EntityType<T> type, double x, double z) {
        T entity = type.create(level);
        entity.setPos(x, 64, z);
        level.addFreshEntity(entity);
        return entity;
    }
}

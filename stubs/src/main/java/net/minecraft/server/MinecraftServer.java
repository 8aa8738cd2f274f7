// Stand-in for Minecraft's MinecraftServer: levels by dimension, players, and the tick loop.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();

    public MinecraftServer() {
        // Only the overworld exists here, so getLevel for the nether or the end gives null, though
        // Minecraft's server loads those too.
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
        ServerLifecycleHooks.setCurrentServer(this);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public PlayerList getPlayerList() { return playerList; }
    public int getPlayerCount() { return playerList.getPlayers().size(); }

    /** One server tick: every level ticks, then ServerTickEvent.Post is posted. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        levels.values().forEach(level -> level.tick(hasTimeLeft));
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    /** Players leave, then ServerStoppedEvent is posted, as NeoForge does once the server has stopped. */
    public void stopServer() {
        List.copyOf(playerList.getPlayers()).forEach(playerList::remove);
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
        ServerLifecycleHooks.setCurrentServer(null);
    }
}

// Stand-in for Minecraft's ServerLevel.
package net.minecraft.server.level;

import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() { return server; }

    public Entity getEntity(UUID id) {
        return getAllEntities().stream().filter(e -> e.getUUID().equals(id)).findFirst().orElse(null);
    }

    public List<ServerPlayer> players() {
        return getAllEntities().stream().filter(ServerPlayer.class::isInstance).map(ServerPlayer.class::cast).toList();
    }

    /** A player joining: placed in this level and listed by the server. */
    public void addNewPlayer(ServerPlayer player) {
        server.getPlayerList().getPlayers().add(player);
        addFreshEntity(player);
    }

    /** Nothing is shown; answers how many players it would reach. */
    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        return players().size();
    }

    public void tick(BooleanSupplier hasTimeLeft) {
        // Only the time advances here. Entities, blocks and weather don't tick as they do in
        // Minecraft.
        tickTime();
    }
}

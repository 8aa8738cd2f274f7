// The example's loader: plays NeoForge's part in loading the mod and Minecraft's in starting a game. Not a host class.
package example;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import io.redspace.ironsspellbooks.player.ServerPlayerEvents;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class Loader {
    /** Half the width of the stone floor the game starts on, around x = z = 0 at y = 63. */
    public static final int FLOOR_RADIUS = 80;

    private Loader() {
    }

    /**
     * Loads the mod as NeoForge does: Iron's Spells' own listeners first (the mod depends on it),
     * then the @Mod class built with its mod bus and container, then the registry phase,
     * RegisterPayloadHandlersEvent and, on the client, RegisterMenuScreensEvent.
     */
    public static Object loadMod(String modClassName) throws ReflectiveOperationException {
        Bootstrap.bootStrap();
        NeoForge.EVENT_BUS.addListener(ServerPlayerEvents::onPlayerTick);
        Class<?> modClass = Class.forName(modClassName);
        IEventBus modBus = BusBuilder.builder().build();
        Object mod = modClass.getConstructor(IEventBus.class, ModContainer.class)
                .newInstance(modBus, new ModContainer(modClass.getAnnotation(Mod.class).value()));
        postRegistryPhase(modBus);
        modBus.post(new RegisterPayloadHandlersEvent());
        if (FMLEnvironment.dist == Dist.CLIENT) {
            modBus.post(new RegisterMenuScreensEvent());
        }
        return mod;
    }

    /** The registry phase: one RegisterEvent per registry on the mod bus, as NeoForge posts them. */
    private static void postRegistryPhase(IEventBus modBus) {
        for (ResourceKey<? extends Registry<?>> key : List.copyOf(BuiltInRegistries.REGISTRY.keySet())) {
            modBus.post(new RegisterEvent(key));
        }
    }

    /** A server with one level, a stone floor, and the player "Dev" standing on it at (0.5, 64, 0.5). */
    public static ServerPlayer startServer() {
        MinecraftServer server = new MinecraftServer();
        ServerLevel level = server.overworld();
        for (int x = -FLOOR_RADIUS; x <= FLOOR_RADIUS; x++) {
            for (int z = -FLOOR_RADIUS; z <= FLOOR_RADIUS; z++) {
                level.setBlockAndUpdate(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState());
            }
        }
        // Offline-mode id: the same name always gets the same player id, so a player rejoining a
        // new server is the same owner.
        UUID id = UUID.nameUUIDFromBytes("OfflinePlayer:Dev".getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(id, "Dev"));
        player.setPos(0.5, 64, 0.5);
        level.addNewPlayer(player);
        // A single-player client joins its own server.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            Minecraft minecraft = Minecraft.getInstance();
            minecraft.level = new ClientLevel(level);
            minecraft.player = new LocalPlayer(minecraft.level, player);
            minecraft.setScreen(null);
        }
        return player;
    }

    public static void tick(MinecraftServer server, int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tickServer(() -> true);
            if (FMLEnvironment.dist == Dist.CLIENT) {
                Minecraft.getInstance().tick();
            }
        }
    }
}

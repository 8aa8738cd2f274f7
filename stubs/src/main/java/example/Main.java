// The example: plays the loader for one mod, casts one spell in a new game as a spellbook would, and prints what it saw. Not a host class.
package example;

import java.util.Arrays;
import java.util.stream.Collectors;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws ReflectiveOperationException {
        if (args.length < 4) {
            System.err.println("usage: example.Main <mod class> <spell> <level> <ticks> [--hold=<item id>] [--dist=CLIENT|DEDICATED_SERVER]");
            System.exit(2);
        }
        String modClass = args[0];
        int spellLevel = Integer.parseInt(args[2]);
        int ticks = Integer.parseInt(args[3]);
        String hold = option(args, "--hold=");
        String dist = option(args, "--dist=");
        if (dist != null) {
            FMLEnvironment.dist = Dist.valueOf(dist);
        }

        Loader.loadMod(modClass);
        String modId = Class.forName(modClass).getAnnotation(Mod.class).value();
        System.out.println("Loaded " + modId + " (" + FMLEnvironment.dist + "); spells: " + SpellRegistry.getEnabledSpells().stream()
                .map(AbstractSpell::getSpellId).filter(id -> id.startsWith(modId + ":")).collect(Collectors.joining(", ")));

        ServerPlayer player = Loader.startServer();
        ServerLevel level = player.serverLevel();
        Mob zombie = spawn(level, EntityType.ZOMBIE, 4.5, 0.5);
        spawn(level, EntityType.SKELETON, -5.5, 2.5);
        zombie.setTarget(player);
        // The player looks at the zombie, so spells that need a target have one.
        player.lookAt(EntityAnchorArgument.Anchor.EYES, zombie.getEyePosition());
        // A caster with mana to spare, so a costly spell is refused only by its own rules.
        MagicData.getPlayerMagicData(player).setMana(1000);
        if (hold != null) {
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(hold))));
        }

        String spellId = args[1].contains(":") ? args[1] : modId + ":" + args[1];
        AbstractSpell spell = SpellRegistry.getSpell(spellId);
        boolean started = spell.attemptInitiateCast(player.getMainHandItem(), spellLevel, level, player, CastSource.SPELLBOOK, true, "mainhand");
        System.out.println("Cast " + spellId + " at level " + spellLevel + ": " + (started ? "started" : "refused"));
        Loader.tick(player.server, ticks);
        System.out.println("After " + ticks + " ticks:");
        player.receivedMessages.forEach(message -> System.out.println("  message to player: " + message.getString()));
        MagicData magic = MagicData.getPlayerMagicData(player);
        System.out.printf("  player at %s, health %.1f, mana %.0f, flying allowed %s, holding %s, menu %s, effects %s%n",
                player.position(), player.getHealth(), magic.getMana(), player.getAbilities().mayfly, player.getMainHandItem(),
                player.containerMenu == null ? "none" : player.containerMenu.getClass().getSimpleName(), effects(player));
        for (var entity : level.getAllEntities()) {
            if (entity != player) {
                String state = entity instanceof LivingEntity living ? String.format("health %.1f, effects %s", living.getHealth(), effects(living)) : "";
                System.out.println("  " + BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()) + " at " + entity.position() + " " + state);
            }
        }
        if (Minecraft.getInstance().screen != null) {
            System.out.println("  client screen: " + Minecraft.getInstance().screen.getClass().getSimpleName());
        }
        player.server.stopServer();
        System.out.println("Server stopped.");
    }

    private static Mob spawn(ServerLevel level, EntityType<? extends Mob> type, double x, double z) {
        Mob mob = type.create(level);
        mob.setPos(x, 64, z);
        level.addFreshEntity(mob);
        return mob;
    }

    private static String effects(LivingEntity entity) {
        return entity.getActiveEffects().stream().map(e -> e.getEffect().value().getDescriptionId().replace("effect.minecraft.", "") + " " + e.getDuration())
                .collect(Collectors.joining(", ", "[", "]"));
    }

    private static String option(String[] args, String prefix) {
        return Arrays.stream(args).filter(a -> a.startsWith(prefix)).map(a -> a.substring(prefix.length())).findFirst().orElse(null);
    }
}

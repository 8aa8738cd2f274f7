/*
 * Checks the conditions under which spells refuse or change their effect. Spells are cast through
 * the fixture's cast and castFully helpers. Results are read from the player's chat, mana,
 * position and held item and from nearby mobs. In the last test the game is stopped and started
 * again after each spell, so each case begins with a new game.
 */
package dev.elviza.eldritchexpansion.spell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.elviza.eldritchexpansion.ModFixture;

import io.redspace.ironsspellbooks.api.magic.MagicData;

import java.util.List;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/**
 * The refusals and level rules the spells rest on.
 */
class SpellRuleTest extends ModFixture {
    /**
     * Returns every chat line the player has received, as plain strings and in order.
     */
    private List<String> messages() {
        return player.receivedMessages.stream().map(Component::getString).toList();
    }

    @Test
    void spellsRefuseWithTheirMessageWhenTheirConditionIsMissing() {
        // Pitch 45 looks down at the solid floor, which has no pocket.
        player.setXRot(45.0F);
        assertFalse(cast("catacomb_step", 1), "a solid floor with nothing under it has no pocket");
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.ARROW));
        assertFalse(cast("hostile_call", 1));
        player.setXRot(0.0F);
        // Day time 6000 puts the sun overhead, and at pitch 0 it is not in view. Mana is set to
        // 1000 only here, so the unchanged 1000 shows that the skyfall and gravehook refusals
        // spent nothing.
        level.setDayTime(6000);
        MagicData.getPlayerMagicData(player).setMana(1000);
        assertFalse(cast("skyfall", 1), "the sun is overhead, not ahead");
        assertFalse(cast("gravehook", 1), "nobody in view");

        // The four messages match the four refused casts, in the same order.
        assertEquals(List.of("No open pocket below you.", "Hold an offering: rotten flesh, a bone, string, gunpowder or a slimeball.",
                "The sun or moon must be in view.", "No target found"), messages());
        assertEquals(1000, MagicData.getPlayerMagicData(player).getMana(), "a refused cast costs nothing");
    }

    @Test
    void profaneBondWillNotBindABossInView() {
        Warden warden = new EntityType<>(Warden::new, 0.9F, 2.9F).create(level);
        warden.setPos(6.5, 64, 0.5);
        level.addFreshEntity(warden);
        // Facing the Warden's eyes makes it the spell's target, and the cast is refused without
        // marking it.
        player.lookAt(EntityAnchorArgument.Anchor.EYES, warden.getEyePosition());
        assertFalse(cast("profane_bond", 1));
        assertFalse(warden.hasEffect(net.minecraft.world.effect.MobEffects.GLOWING));
    }

    @Test
    void aLethalHitRewindsAnAnchoredPlayer() {
        // The anchor is set where the player stands, at z 0.5. After a move to z 9.5, a 50-point
        // magic hit would kill, yet the player lives and is back at z 0.5.
        castFully("anchor_step", 1);
        player.teleportTo(9.5, 64, 9.5);
        player.hurt(level.damageSources().magic(), 50.0F);
        assertTrue(player.isAlive());
        assertEquals(0.5, player.getZ(), 1.0E-6);
    }

    @Test
    void veinSiphonKeepsAWornPickaxeInHand() {
        ItemStack pickaxe = new ItemStack(Items.NETHERITE_PICKAXE);
        // Damage of max minus 50 leaves exactly 50 durability. The message asks for more than 50,
        // so the cast leaves the pickaxe in hand.
        pickaxe.setDamageValue(pickaxe.getMaxDamage() - 50);
        player.setItemInHand(InteractionHand.MAIN_HAND, pickaxe);
        castFully("vein_siphon", 1);
        assertTrue(player.getMainHandItem().is(Items.NETHERITE_PICKAXE));
        assertEquals("The pickaxe needs more than 50 durability left.", messages().getLast());
    }

    /**
     * Ticks one at a time, up to 200, until the target falls below max health. If the target is
     * never hurt it returns quietly and leaves the outcome to the caller's assertion.
     */
    private void tickUntilHurt(LivingEntity target) {
        for (int i = 0; i < 200 && target.getHealth() == target.getMaxHealth(); i++) {
            tick(1);
        }
    }

    /** Each blow is dealt east of its source, so a push away from the source moves the target east. */
    @Test
    void spellBlowsPushTheirTargetsAwayFromTheirSource() {
        // Each counter spell is cast before the zombie east of the player strikes, and the
        // attacker must then be moving toward +x.
        for (String counter : List.of("dread_mirror", "pale_covenant")) {
            Zombie attacker = spawn(EntityType.ZOMBIE, 1.5, 0.5);
            castFully(counter, 1);
            attacker.doHurtTarget(player);
            assertTrue(attacker.getDeltaMovement().x > 0, counter);
            stopGame();
            startGame();
        }
        for (String blow : List.of("the_unbinding", "starless_well", "mutable_visage")) {
            // Starless well gets its zombie at x 6.5 and the others at 3.5, all east of the
            // player.
            Zombie target = spawn(EntityType.ZOMBIE, blow.equals("starless_well") ? 6.5 : 3.5, 0.5);
            castFully(blow, 1);
            if (blow.equals("mutable_visage")) {
                // A slam needs a fall of five blocks; the target comes as the player lands, since
                // the grown player frightens it away.
                target.discard();
                // The player starts at y 71, seven blocks above the ground, and a new zombie is
                // spawned near the landing point after 11 ticks.
                player.teleportTo(0.5, 71, 0.5);
                tick(11);
                target = spawn(EntityType.ZOMBIE, 2.5, 0.5);
            }
            tickUntilHurt(target);
            assertTrue(target.getDeltaMovement().x > 0, blow);
            stopGame();
            startGame();
        }

        // At noon, looking straight up, castFully prepares skyfall. The player then looks at the
        // zombie at x 8.5 and recasts after five ticks. The zombie beside it at x 9.5 is east of
        // the impact.
        level.setDayTime(6000);
        Zombie struck = spawn(EntityType.ZOMBIE, 8.5, 0.5);
        Zombie beside = spawn(EntityType.ZOMBIE, 9.5, 0.5);
        player.setXRot(-90.0F);
        castFully("skyfall", 1);
        player.lookAt(EntityAnchorArgument.Anchor.EYES, struck.getEyePosition());
        tick(5);
        cast("skyfall", 1);
        tickUntilHurt(beside);
        assertTrue(beside.getDeltaMovement().x > 0, "the splash pushes away from the impact");
        assertTrue(struck.getDeltaMovement().x > 0, "on the impact column the push is along +X");
    }
}

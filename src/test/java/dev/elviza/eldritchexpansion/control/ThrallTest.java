/*
 * Tests the thrall bond from EldritchCompulsionManager against live mobs in the fixture's world.
 * Each test binds a mob to the fixture's player, moves time on with tick and acts through
 * interactOn, then reads back targets, health, pose, effects, chat and drops. The GLOWING effect
 * shows whether a bond has taken hold, so several checks use it to see whether a bind was refused
 * or has ended. The tests cover fighting, following, release when time runs out, sitting, feeding,
 * arming, death, and save and reload.
 */
package dev.elviza.eldritchexpansion.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.elviza.eldritchexpansion.ModFixture;

import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.SpellData;
import io.redspace.ironsspellbooks.capabilities.magic.SpellContainer;
import io.redspace.ironsspellbooks.registries.ComponentRegistry;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SwordItem;

import org.junit.jupiter.api.Test;

class ThrallTest extends ModFixture {
    /**
     * Items built straight from properties for these tests: the sword and bow stack to one, and
     * BREAD can be fed only because its properties carry food.
     */
    private static final Item SWORD = new SwordItem(new Item.Properties().stacksTo(1));
    private static final Item BREAD = new Item(new Item.Properties().food(new FoodProperties(5, 6.0F)));
    private static final Item BOW = new BowItem(new Item.Properties().stacksTo(1));

    /**
     * Spawns a zombie at the given x with z 0.5 and binds it to the player for 200 ticks. A
     * permanent bond is asked for at level 5 and a timed one at level 1.
     */
    private Zombie bindZombie(double x, boolean permanent) {
        Zombie zombie = spawn(EntityType.ZOMBIE, x, 0.5);
        EldritchCompulsionManager.bindThrall(player, zombie, permanent ? 5 : 1, 200, permanent);
        return zombie;
    }

    @Test
    void boundThrallFightsTheOwnersEnemiesFollowsAndIsReleasedWhenTimeEnds() {
        // The thrall stands at x 3.5 and the skeleton at 9.5 is aimed at the player, so the thrall
        // must close about six blocks and land a hit within 60 ticks.
        Zombie thrall = bindZombie(3.5, false);
        Skeleton enemy = spawn(EntityType.SKELETON, 9.5, 0.5);
        enemy.setTarget(player);

        tick(60);
        assertSame(enemy, thrall.getTarget());
        assertTrue(enemy.getHealth() < enemy.getMaxHealth(), "the thrall hits the mob that menaces its owner");
        assertTrue(thrall.hasEffect(MobEffects.GLOWING));

        // The bond rejects the owner as a target and blocks its melee, so the target stays null
        // and the player keeps full health.
        thrall.setTarget(player);
        assertNull(thrall.getTarget());
        assertFalse(thrall.doHurtTarget(player));
        assertEquals(player.getMaxHealth(), player.getHealth());

        enemy.discard();
        // The thrall is near x 3.5, so moving the owner to 60.5 puts them about 57 blocks apart,
        // past the 48 named below. One tick later the thrall is within 3.5 of the owner.
        player.teleportTo(60.5, 64, 0.5);
        tick(1);
        assertTrue(thrall.distanceTo(player) < 3.5, "past 48 blocks the thrall comes to its owner");

        // 261 ticks have now run since the 200-tick bind, so the bond is over, the zombie may
        // target the player and GLOWING is gone.
        tick(200);
        thrall.setTarget(player);
        assertSame(player, thrall.getTarget(), "once released the zombie may turn on the player again");
        assertFalse(thrall.hasEffect(MobEffects.GLOWING));

        // Animal is abstract, so an anonymous subclass supplies isFood. The creature has no attack
        // damage of its own.
        Animal animal = new EntityType<Animal>((type, world) -> new Animal(type, world) {
            @Override
            public boolean isFood(ItemStack stack) {
                return false;
            }
        }, 0.9F, 1.4F).create(level);
        animal.setPos(61.5, 64, 0.5);
        level.addFreshEntity(animal);
        // Bound permanently at level 5 with a duration of 0.
        EldritchCompulsionManager.bindThrall(player, animal, 5, 0, true);
        Skeleton menace = spawn(EntityType.SKELETON, 62.5, 0.5);
        menace.setTarget(player);
        tick(2);
        // The skeleton's 20 health falls to 18 within two ticks, a blow of 2.
        assertEquals(18.0F, menace.getHealth(), 1.0E-4, "an animal, with no attack damage of its own, strikes the least blow");
    }

    @Test
    void ownerSitsFeedsAndArmsAPermanentThrall() {
        Zombie thrall = bindZombie(2.5, true);
        // The bow in the thrall's hand is the gear swapped out further down.
        thrall.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(BOW));

        // Empty-handed interaction by the owner toggles the pose: the first seats the thrall and
        // the second stands it up.
        player.interactOn(thrall, InteractionHand.MAIN_HAND);
        assertEquals(Pose.SITTING, thrall.getPose());
        player.interactOn(thrall, InteractionHand.MAIN_HAND);
        assertEquals(Pose.STANDING, thrall.getPose());

        // One bread from a stack of three raises health from 8 to 18 and uses one loaf, leaving
        // two.
        thrall.setHealth(8.0F);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BREAD, 3));
        player.interactOn(thrall, InteractionHand.MAIN_HAND);
        assertEquals(18.0F, thrall.getHealth());
        assertEquals(2, player.getMainHandItem().getCount());

        // Offering a sword puts it in the thrall's main hand and sends the bow it held back to the
        // owner's inventory.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(SWORD));
        player.interactOn(thrall, InteractionHand.MAIN_HAND);
        assertTrue(thrall.getMainHandItem().is(SWORD));
        assertTrue(player.getInventory().items.stream().anyMatch(s -> s.is(BOW)),
                "the old gear comes back to the owner");
    }

    @Test
    void deathOfAPermanentThrallTellsTheOwnerAndDropsTheGivenGear() {
        Zombie thrall = bindZombie(2.5, true);
        // The first interaction hands over the sword and the second, with the sword gone from the
        // hand, seats the thrall.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(SWORD));
        player.interactOn(thrall, InteractionHand.MAIN_HAND);
        player.interactOn(thrall, InteractionHand.MAIN_HAND);
        // Binding a seated thrall again must leave its sitting mark set.
        EldritchCompulsionManager.bindThrall(player, thrall, 5, 0, true);
        assertTrue(EldritchCompulsionManager.isThrallMarkedSitting(thrall), "a second bond keeps the thrall seated");

        // 100 magic damage is far beyond the zombie's health, so the death path runs.
        thrall.hurt(level.damageSources().magic(), 100.0F);

        // The owner's last chat line names the thrall and repeats the death message. The sword it
        // was given lies as an item within a block of where it fell.
        assertEquals("Your thrall Zombie has fallen: Zombie was killed by magic", player.receivedMessages.getLast().getString());
        assertTrue(level.getEntitiesOfClass(ItemEntity.class, thrall.getBoundingBox().inflate(1)).stream()
                .anyMatch(drop -> drop.getItem().is(SWORD)));
    }

    @Test
    void permanentThrallKeepsItsBondThroughSaveAndReload() {
        Zombie thrall = bindZombie(2.5, true);
        // One interaction seats the thrall before its tag is saved. The server then stops and a
        // new game starts before the mob is rebuilt from that tag.
        player.interactOn(thrall, InteractionHand.MAIN_HAND);
        CompoundTag saved = thrall.save(new CompoundTag());
        server.stopServer();

        startGame();
        // The rebuilt zombie is a new object made from the saved tag alone, so every bond check
        // after this depends on saved data.
        Entity loaded = EntityType.create(saved, level).orElseThrow();
        level.addFreshEntity(loaded);
        Zombie reloaded = (Zombie) loaded;

        // Once added again, the zombie still refuses the player as a target, comes back seated and
        // stands when its owner interacts.
        reloaded.setTarget(player);
        assertNull(reloaded.getTarget());
        assertEquals(Pose.SITTING, reloaded.getPose(), "a save holds no pose; the bond's own record seats it again");
        player.interactOn(reloaded, InteractionHand.MAIN_HAND);
        assertEquals(Pose.STANDING, reloaded.getPose(), "the reloaded thrall still obeys its owner");
    }

    @Test
    void bindingRefusesBossesTheCasterItselfAndPermanentBondsOverTheHealthCap() {
        // The Warden is created from a type made on the spot. Binding it, and binding the player
        // to itself, are both refused, so neither glows.
        Warden warden = new EntityType<>(Warden::new, 0.9F, 2.9F).create(level);
        warden.setPos(4.5, 64, 0.5);
        level.addFreshEntity(warden);
        EldritchCompulsionManager.bindThrall(player, warden, 1, 200, false);
        EldritchCompulsionManager.bindThrall(player, player, 1, 200, false);
        assertFalse(warden.hasEffect(MobEffects.GLOWING));
        assertFalse(player.hasEffect(MobEffects.GLOWING));

        // Max health 60 is above the cap of 50 named in the messages. The four-argument call is
        // refused at level 5 and accepted at level 4.
        Zombie brute = spawn(EntityType.ZOMBIE, 2.5, 2.5);
        brute.getAttribute(Attributes.MAX_HEALTH).setBaseValue(60.0);
        EldritchCompulsionManager.bindThrall(player, brute, 5, 200);
        assertFalse(brute.hasEffect(MobEffects.GLOWING), "permanent binding is refused past 50 health");
        EldritchCompulsionManager.bindThrall(player, brute, 4, 200);
        assertTrue(brute.hasEffect(MobEffects.GLOWING), "a timed bond has no cap");
    }

    @Test
    void thrallsOfOneOwnerNeverHurtEachOtherAndTheOwnerCannotBeTargeted() {
        // Two thralls of the same owner stand on either side of x 0. Neither can hurt or target
        // the other.
        Zombie first = bindZombie(2.5, false);
        Zombie second = bindZombie(-2.5, false);

        assertFalse(first.doHurtTarget(second));
        second.setTarget(first);
        assertNull(second.getTarget());

        // An unbound zombie is still a valid melee target for a thrall.
        Zombie stranger = spawn(EntityType.ZOMBIE, 0.5, 3.5);
        assertTrue(first.doHurtTarget(stranger), "anyone else can be hit");
    }

    @Test
    void aThrallWithASpellbookCastsItsFirstSpellAtTheEnemy() {
        // Moved to z -4.5, the caster stands 8 blocks from the skeleton at z 3.5.
        Zombie caster = bindZombie(0.5, false);
        caster.setPos(0.5, 64, -4.5);
        ItemStack firstSlotEmpty = new ItemStack(Items.BONE);
        // The container's first slot is SpellData.EMPTY and void leech sits only in the second.
        // The thrall therefore casts nothing and, 8 blocks away, lands no hit in 25 ticks.
        firstSlotEmpty.set(ComponentRegistry.SPELL_CONTAINER, new SpellContainer(SpellData.EMPTY, new SpellData(SpellRegistry.getSpell("eldritch_expansion:void_leech"), 1)));
        caster.setItemSlot(EquipmentSlot.MAINHAND, firstSlotEmpty);
        Skeleton enemy = spawn(EntityType.SKELETON, 0.5, 3.5);
        enemy.setTarget(player);
        tick(25);
        assertEquals(20.0F, enemy.getHealth(), "with nothing in its first slot, the thrall 8 blocks away does not strike");

        ItemStack spellbook = new ItemStack(Items.BONE);
        // With void leech now first, 25 more ticks take the skeleton from 20 to 17.5.
        spellbook.set(ComponentRegistry.SPELL_CONTAINER, new SpellContainer(new SpellData(SpellRegistry.getSpell("eldritch_expansion:void_leech"), 1)));
        caster.setItemSlot(EquipmentSlot.MAINHAND, spellbook);
        tick(25);
        assertEquals(17.5F, enemy.getHealth(), 1.0E-4, "void leech's 2.5 drain, cast once the cast time has passed");
    }

    @Test
    void aThrallWithABowHoldsBackAndShootsAfterItsCharge() {
        Zombie archer = bindZombie(0.5, false);
        // The archer at z -4.5 and the enemy at z 6.5 stand 11 blocks apart.
        archer.setPos(0.5, 64, -4.5);
        archer.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(BOW));
        Skeleton enemy = spawn(EntityType.SKELETON, 0.5, 6.5);
        enemy.setTarget(player);

        // No arrow exists after 19 ticks and one does after 21, owned by the archer. The archer's
        // z has not changed.
        tick(19);
        assertTrue(level.getEntitiesOfClass(AbstractArrow.class, archer.getBoundingBox().inflate(20)).isEmpty(), "still charging");
        tick(2);
        Optional<AbstractArrow> arrow = level.getEntitiesOfClass(AbstractArrow.class, archer.getBoundingBox().inflate(20)).stream().findFirst();
        assertNotNull(arrow.orElse(null));
        assertSame(archer, arrow.get().getOwner());
        assertEquals(-4.5, archer.getZ(), 1.0E-6, "inside its band the archer stands still");
    }
}

// Stand-in for Minecraft's Player: inventory-backed equipment, abilities, drops and right-clicks on entities.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final GameProfile gameProfile;
    public AbstractContainerMenu containerMenu;
    public int totalExperience;
    private final FoodData foodData = new FoodData();

    protected Player(Level level, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = profile;
        this.uuid = profile.getId();
    }

    public Inventory getInventory() { return inventory; }
    public FoodData getFoodData() { return foodData; }
    public Abilities getAbilities() { return abilities; }
    public GameProfile getGameProfile() { return gameProfile; }
    public abstract boolean isCreative();
    public abstract boolean isSpectator();

    @Override
    public float getEyeHeight() { return 1.62F; }

    @Override
    public SoundSource getSoundSource() { return SoundSource.PLAYERS; }

    @Override
    public Component getName() { return Component.literal(gameProfile.getName()); }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> getInventory().getSelected();
            case OFFHAND -> getInventory().offhand.get(0);
            case BODY -> ItemStack.EMPTY;
            default -> getInventory().armor.get(slot.getIndex());
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        applyItemModifiers(slot, getItemBySlot(slot), false);
        switch (slot) {
            case MAINHAND -> getInventory().items.set(getInventory().selected, stack);
            case OFFHAND -> getInventory().offhand.set(0, stack);
            case BODY -> { }
            default -> getInventory().armor.set(slot.getIndex(), stack);
        }
        applyItemModifiers(slot, stack, true);
    }

    /** Throws the stack from the eyes; a thrown stack waits 40 ticks before it can be picked up. */
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        // Unlike NeoForge, no ItemTossEvent is posted, and the stack gets no throw velocity and no
        // thrower.
        if (stack.isEmpty()) {
            return null;
        }
        ItemEntity item = new ItemEntity(level, getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        level.addFreshEntity(item);
        return item;
    }

    /** A right-click on an entity: PlayerInteractEvent.EntityInteract first, then the entity's own answer. */
    public InteractionResult interactOn(Entity target, InteractionHand hand) {
        PlayerInteractEvent.EntityInteract event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(this, hand, target));
        if (event.isCanceled()) {
            return event.getCancellationResult();
        }
        // When the entity passes, the game then tries the held item on a living target, which this
        // stub does not.
        return target.interact(this, hand);
    }

    public void displayClientMessage(Component message, boolean actionBar) {
    }

    public void giveExperiencePoints(int points) {
        // Only the total grows, while levels, progress and score stay as they are, and no XP
        // change event is posted.
        totalExperience += points;
    }

    public void onUpdateAbilities() {
    }

    /**
     * The flying speed is kept in the save; whether the player may fly is not, since a login sets
     * it again from the game type.
     */
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // The game also saves the inventory, food and experience, while this stub keeps only the
        // flying speed.
        CompoundTag saved = new CompoundTag();
        saved.putFloat("flySpeed", abilities.getFlyingSpeed());
        tag.put("abilities", saved);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        abilities.setFlyingSpeed(tag.getCompound("abilities").getFloat("flySpeed"));
    }

    /** As the game's aiStep: every entity within reach of the player's box is touched. */
    @Override
    public void tick() {
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(this));
        super.tick();
        if (!level.isClientSide()) {
            // Spectators and dead players touch entities here too, where the game skips them.
            level.getEntities(this, getBoundingBox().inflate(1.0, 0.5, 1.0), e -> !e.isRemoved()).forEach(e -> e.playerTouch(this));
        }
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(this));
    }
}

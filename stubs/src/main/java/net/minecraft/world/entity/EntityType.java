// Stand-in for Minecraft's EntityType: a factory with the entity's size, registered by id.
package net.minecraft.world.entity;

import java.util.Optional;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<Zombie> ZOMBIE = register("zombie", new EntityType<>(Zombie::new, 0.6F, 1.95F));
    public static final EntityType<Skeleton> SKELETON = register("skeleton", new EntityType<>(Skeleton::new, 0.6F, 1.99F));
    public static final EntityType<Player> PLAYER = register("player", new EntityType<>((type, level) -> null, 0.6F, 1.8F));
    public static final EntityType<ItemEntity> ITEM = register("item", new EntityType<>(ItemEntity::new, 0.25F, 0.25F));
    public static final EntityType<Arrow> ARROW = register("arrow", new EntityType<>(Arrow::new, 0.5F, 0.5F));
    public static final EntityType<ThrownTrident> TRIDENT = register("trident", new EntityType<>(ThrownTrident::new, 0.5F, 0.5F));

    private final EntityFactory<T> factory;
    private final float width;
    private final float height;

    public EntityType(EntityFactory<T> factory, float width, float height) {
        this.factory = factory;
        this.width = width;
        this.height = height;
    }

    public static <T extends Entity> EntityType<T> register(String name, EntityType<T> type) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(name), type);
    }

    public T create(Level level) {
        return factory.create(this, level);
    }

    /** Makes the entity a save names under "id" and loads the rest of the save into it. */
    public static Optional<Entity> create(CompoundTag tag, Level level) {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(tag.getString("id")));
        if (type == null) {
            return Optional.empty();
        }
        Entity entity = type.create(level);
        entity.load(tag);
        return Optional.of(entity);
    }

    public float getWidth() { return width; }
    public float getHeight() { return height; }

    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        return id == null ? "entity.unregistered" : id.toLanguageKey("entity");
    }

    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}

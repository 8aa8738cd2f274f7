// Stand-in for Minecraft's EntityType: a factory with the entity's size, registered by id.
package net.minecraft.world.entity;

import java.util.Optional;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<Zombie> ZOMBIE = register("zombie", new EntityType<>(Zombie::new, MobCategory.MONSTER, 0.6F, 1.95F));
    public static final EntityType<Skeleton> SKELETON = register("skeleton", new EntityType<>(Skeleton::new, MobCategory.MONSTER, 0.6F, 1.99F));
    public static final EntityType<Spider> SPIDER = register("spider", new EntityType<>(Spider::new, MobCategory.MONSTER, 1.4F, 0.9F));
    public static final EntityType<Creeper> CREEPER = register("creeper", new EntityType<>(Creeper::new, MobCategory.MONSTER, 0.6F, 1.7F));
    public static final EntityType<Slime> SLIME = register("slime", new EntityType<>(Slime::new, MobCategory.MONSTER, 1.04F, 1.04F));
    public static final EntityType<PrimedTnt> TNT = register("tnt", new EntityType<>((type, level) -> new PrimedTnt(level, 0, 0, 0, null), 0.98F, 0.98F));
    /**
     * Spectral arrows are made as plain Arrow objects here, unlike the game, which has its own
     * SpectralArrow class.
     */
    public static final EntityType<Arrow> SPECTRAL_ARROW = register("spectral_arrow", new EntityType<>(Arrow::new, 0.5F, 0.5F));
    public static final EntityType<Projectile> FIREBALL = unmodelled("fireball");
    public static final EntityType<Projectile> SMALL_FIREBALL = unmodelled("small_fireball");
    public static final EntityType<Projectile> DRAGON_FIREBALL = unmodelled("dragon_fireball");
    public static final EntityType<Projectile> WITHER_SKULL = unmodelled("wither_skull");
    public static final EntityType<ExperienceOrb> EXPERIENCE_ORB = register("experience_orb", new EntityType<>((type, level) -> new ExperienceOrb(level, 0, 0, 0, 0), 0.5F, 0.5F));
    public static final EntityType<FishingHook> FISHING_BOBBER = unmodelled("fishing_bobber");
    public static final EntityType<Player> PLAYER = register("player", new EntityType<>((type, level) -> null, 0.6F, 1.8F));
    public static final EntityType<ItemEntity> ITEM = register("item", new EntityType<>(ItemEntity::new, 0.25F, 0.25F));
    public static final EntityType<Arrow> ARROW = register("arrow", new EntityType<>(Arrow::new, 0.5F, 0.5F));
    public static final EntityType<ThrownTrident> TRIDENT = register("trident", new EntityType<>(ThrownTrident::new, 0.5F, 0.5F));

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final float width;
    private final float height;

    public EntityType(EntityFactory<T> factory, float width, float height) {
        this(factory, MobCategory.MISC, width, height);
    }

    public EntityType(EntityFactory<T> factory, MobCategory category, float width, float height) {
        this.factory = factory;
        this.category = category;
        this.width = width;
        this.height = height;
    }

    public static <T extends Entity> EntityType<T> register(String name, EntityType<T> type) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(name), type);
    }

    /** A kind the stand-in names but cannot make. */
    private static <T extends Entity> EntityType<T> unmodelled(String name) {
        return register(name, new EntityType<>((type, level) -> {
            throw new UnsupportedOperationException("the stand-in does not model " + name);
        }, 1.0F, 1.0F));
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

    public MobCategory getCategory() { return category; }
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

// Stand-in for Minecraft's DamageSources: the level's damage source factory.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    public DamageSource source(String msgId, Entity direct, Entity causing) {
        return new DamageSource(new DamageType(msgId), direct, causing);
    }

    public DamageSource magic() { return source("magic", null, null); }
    public DamageSource fall() { return source("fall", null, null); }
    public DamageSource mobAttack(LivingEntity mob) { return source("mob", mob, mob); }
    public DamageSource playerAttack(Player player) { return source("player", player, player); }
    public DamageSource arrow(Entity arrow, Entity owner) { return source("arrow", arrow, owner); }
    /**
     * Only the causing entity picks the id here, whereas Minecraft's also needs a direct entity
     * for explosion.player.
     */
    public DamageSource explosion(Entity direct, Entity causing) { return source(causing != null ? "explosion.player" : "explosion", direct, causing); }
    public DamageSource indirectMagic(Entity direct, Entity causing) { return source("indirectMagic", direct, causing); }
    public DamageSource trident(Entity trident, Entity owner) { return source("trident", trident, owner); }
}

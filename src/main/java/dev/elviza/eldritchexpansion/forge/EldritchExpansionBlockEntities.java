/*
 * Holds the deferred register for block entity types in the eldritch_expansion namespace, and
 * register attaches it to the mod event bus. No types are added in this class.
 */
package dev.elviza.eldritchexpansion.forge;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class EldritchExpansionBlockEntities {
	private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "eldritch_expansion");

	private EldritchExpansionBlockEntities() {
	}

	public static void register(IEventBus modEventBus) {
		BLOCK_ENTITY_TYPES.register(modEventBus);
	}
}

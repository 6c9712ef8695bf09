// Stand-in for NeoForge's RegisterCapabilitiesEvent: hands the registered providers to their capabilities.
package net.neoforged.neoforge.capabilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/**
 * Keeps a text line per registration for getRegistrations, a getter NeoForge's event lacks;
 * providers go straight to the capability's own map.
 */
public class RegisterCapabilitiesEvent extends Event implements IModBusEvent {
    private final List<String> registrations = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public <T, C, BE extends BlockEntity> void registerBlockEntity(
            BlockCapability<T, C> capability, BlockEntityType<BE> blockEntityType, ICapabilityProvider<? super BE, C, T> provider) {
        capability.addBlockEntityProvider(blockEntityType, (be, context) -> provider.getCapability((BE) be, context));
        registrations.add(capability.name() + " on block entity " + BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(blockEntityType));
    }

    public <T, C> void registerItem(ItemCapability<T, C> capability, ICapabilityProvider<ItemStack, C, T> provider, ItemLike... items) {
        for (ItemLike item : items) {
            capability.addProvider(item.asItem(), provider);
            registrations.add(capability.name() + " on item " + BuiltInRegistries.ITEM.getKey(item.asItem()));
        }
    }

    public List<String> getRegistrations() {
        return Collections.unmodifiableList(registrations);
    }
}

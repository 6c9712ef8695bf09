/*
 * Registers the single menu type for the link frequency screen and attaches it to the mod bus
 * through register(modEventBus).
 */
package edn.lakeopossmc.simulatedhoses;

import edn.lakeopossmc.simulatedhoses.blocks.LinkFrequencyMenu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class HoseMenuTypes {
    private static final DeferredRegister<MenuType<?>> MENU_TYPES =
            DeferredRegister.create(Registries.MENU, "simulatedhoses");

    /**
     * IMenuTypeExtension.create lets the constructor also read a network buffer sent when the menu
     * opens, so LinkFrequencyMenu::new takes the window id, player inventory and that buffer.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<LinkFrequencyMenu>> LINK_FREQUENCY =
            MENU_TYPES.register("link_frequency", () -> IMenuTypeExtension.create(LinkFrequencyMenu::new));

    private HoseMenuTypes() {
    }

    public static void register(IEventBus modEventBus) {
        MENU_TYPES.register(modEventBus);
    }
}

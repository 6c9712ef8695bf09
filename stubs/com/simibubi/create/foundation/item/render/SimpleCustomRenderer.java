// Stand-in for Create's SimpleCustomRenderer: client item extensions that hand out a custom item renderer.
package com.simibubi.create.foundation.item.render;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

public class SimpleCustomRenderer implements IClientItemExtensions {

    /** Items whose model is wrapped for a custom renderer. */
    public static final Map<Item, CustomRenderedItemModelRenderer> CUSTOM_RENDERED_ITEMS = new HashMap<>();

    /**
     * The renderer is ignored, so this stub hands out no custom item renderer, unlike Create's.
     */
    protected SimpleCustomRenderer(CustomRenderedItemModelRenderer renderer) {
    }

    public static SimpleCustomRenderer create(Item item, CustomRenderedItemModelRenderer renderer) {
        CUSTOM_RENDERED_ITEMS.put(item, renderer);
        return new SimpleCustomRenderer(renderer);
    }
}

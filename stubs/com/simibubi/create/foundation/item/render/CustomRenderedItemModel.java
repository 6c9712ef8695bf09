// Stand-in for Create's CustomRenderedItemModel: wraps an item's original baked model.
package com.simibubi.create.foundation.item.render;

import net.minecraft.client.resources.model.BakedModel;

public class CustomRenderedItemModel {

    private final BakedModel originalModel;

    public CustomRenderedItemModel(BakedModel originalModel) {
        this.originalModel = originalModel;
    }

    public BakedModel getOriginalModel() {
        return originalModel;
    }
}

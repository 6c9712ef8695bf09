// Stand-in for Create's PartialItemModelRenderer: draws baked models for an item (counts them; no geometry here).
package com.simibubi.create.foundation.item.render;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.model.BakedModel;

public class PartialItemModelRenderer {

    private final List<BakedModel> rendered = new ArrayList<>();

    public void render(BakedModel model, int light) {
        // Only records the model; Create's renderer draws it.
        rendered.add(model);
    }
}

// Stand-in for Create's main class: its mod id and resource locations.
package com.simibubi.create;

import net.minecraft.resources.ResourceLocation;

public class Create {

    public static final String ID = "create";

    public static ResourceLocation asResource(String path) {
        return ResourceLocation.fromNamespaceAndPath(ID, path);
    }
}

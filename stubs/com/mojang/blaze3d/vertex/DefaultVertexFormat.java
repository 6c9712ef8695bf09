// Stand-in for Mojang's DefaultVertexFormat: the vertex formats render types name.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    public static final VertexFormat BLOCK = new VertexFormat("Position", "Color", "UV0", "UV2", "Normal");
    public static final VertexFormat NEW_ENTITY = new VertexFormat("Position", "Color", "UV0", "UV1", "UV2", "Normal");
    public static final VertexFormat POSITION_COLOR_NORMAL = new VertexFormat("Position", "Color", "Normal");
}

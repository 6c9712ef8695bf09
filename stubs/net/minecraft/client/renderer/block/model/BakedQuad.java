// Stand-in for Minecraft's BakedQuad: one baked face with its packed vertices and sprite.
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

public class BakedQuad {
    protected final Direction direction;
    protected final TextureAtlasSprite sprite;

    /**
     * Only the direction and sprite are kept; Minecraft's BakedQuad also keeps the vertices, tint
     * index and shade flag.
     */
    public BakedQuad(int[] vertices, int tintIndex, Direction direction, TextureAtlasSprite sprite, boolean shade) {
        this.direction = direction;
        this.sprite = sprite;
    }

    public Direction getDirection() {
        return direction;
    }
}

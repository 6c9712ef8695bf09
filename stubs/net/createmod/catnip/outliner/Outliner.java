// Stand-in for catnip's Outliner: keeps the outlines asked for by key, each with its box and params (not drawn).
package net.createmod.catnip.outliner;

import java.util.HashMap;
import java.util.Map;

import net.createmod.catnip.theme.Color;

import net.minecraft.world.phys.AABB;

public class Outliner {

    private static final Outliner INSTANCE = new Outliner();

    /**
     * Never pruned here; catnip drops outlines that are not chased again within a few ticks.
     */
    private final Map<Object, Outline> outlines = new HashMap<>();

    public static Outliner getInstance() {
        return INSTANCE;
    }

    public OutlineParams chaseAABB(Object slot, AABB bb) {
        Outline outline = outlines.computeIfAbsent(slot, s -> new Outline());
        outline.box = bb;
        return outline.params;
    }

    public static class Outline {
        public AABB box;
        public final OutlineParams params = new OutlineParams();
    }

    public static class OutlineParams {
        public Color color = new Color(0xFFFFFF);
        public float lineWidth = 1 / 32f;
        public boolean lineNormals = true;

        public OutlineParams colored(Color color) {
            this.color = color;
            return this;
        }

        public OutlineParams lineWidth(float width) {
            this.lineWidth = width;
            return this;
        }

        public OutlineParams disableLineNormals() {
            this.lineNormals = false;
            return this;
        }
    }
}

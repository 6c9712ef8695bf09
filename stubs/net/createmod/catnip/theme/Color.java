// Stand-in for catnip's Color: an ARGB colour.
package net.createmod.catnip.theme;

import org.joml.Vector3f;

public class Color {

    private final int value;

    public Color(int rgb) {
        this(rgb, false);
    }

    public Color(int value, boolean hasAlpha) {
        this.value = hasAlpha ? value : value | 0xFF000000;
    }

    /** The colour as an RGB vector of 0..1 components. */
    public Vector3f asVectorF() {
        return new Vector3f(getRed() / 255f, getGreen() / 255f, getBlue() / 255f);
    }

    public int getRed() {
        return (value >> 16) & 0xFF;
    }

    public int getGreen() {
        return (value >> 8) & 0xFF;
    }

    public int getBlue() {
        return value & 0xFF;
    }
}

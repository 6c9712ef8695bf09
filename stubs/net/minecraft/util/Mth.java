// Stand-in for Minecraft's Mth: only the members this mod calls.
package net.minecraft.util;

public final class Mth {
    public static final float PI = (float) Math.PI;
    public static final float HALF_PI = (float) (Math.PI / 2);
    public static final float TWO_PI = (float) (Math.PI * 2);
    public static final float EPSILON = 1.0E-5F;

    private Mth() {}

    /**
     * sin, cos and atan2 call Math directly, while the game uses lookup tables, so results can
     * differ slightly.
     */
    public static float sin(float v) { return (float) Math.sin(v); }
    public static float cos(float v) { return (float) Math.cos(v); }
    public static float sqrt(float v) { return (float) Math.sqrt(v); }
    public static int floor(float v) { return (int) Math.floor(v); }
    public static int floor(double v) { return (int) Math.floor(v); }
    public static int ceil(double v) { return (int) Math.ceil(v); }
    public static int clamp(int v, int min, int max) { return Math.min(Math.max(v, min), max); }
    public static float clamp(float v, float min, float max) { return v < min ? min : Math.min(v, max); }
    public static double clamp(double v, double min, double max) { return v < min ? min : Math.min(v, max); }
    public static float lerp(float delta, float start, float end) { return start + delta * (end - start); }
    public static double lerp(double delta, double start, double end) { return start + delta * (end - start); }
    public static boolean equal(double a, double b) { return Math.abs(b - a) < EPSILON; }
    public static double atan2(double y, double x) { return Math.atan2(y, x); }
    public static int log2(int v) { return v <= 0 ? 0 : 31 - Integer.numberOfLeadingZeros(v); }

    public static int color(float r, float g, float b) { return color(floor(r * 255), floor(g * 255), floor(b * 255)); }
    public static int color(int r, int g, int b) { return (r << 16) | (g << 8) | b; }

    public static int hsvToRgb(float hue, float saturation, float value) {
        // Hue is wrapped here, so no input throws; the game throws for a sector outside 0 to 5.
        float h = (hue - (float) Math.floor(hue)) * 6.0F;
        int sector = (int) h % 6;
        float f = h - (int) h;
        float p = value * (1.0F - saturation);
        float q = value * (1.0F - f * saturation);
        float t = value * (1.0F - (1.0F - f) * saturation);
        return switch (sector) {
            case 0 -> color(value, t, p);
            case 1 -> color(q, value, p);
            case 2 -> color(p, value, t);
            case 3 -> color(p, q, value);
            case 4 -> color(t, p, value);
            default -> color(value, p, q);
        };
    }
}

// Stand-in for Mojang's InputConstants: key state the host sets instead of polling GLFW.
package com.mojang.blaze3d.platform;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class InputConstants {
    private static final Set<Integer> HELD = ConcurrentHashMap.newKeySet();

    /**
     * The window is ignored; Minecraft asks GLFW for the key state.
     */
    public static boolean isKeyDown(long window, int key) {
        return HELD.contains(key);
    }

    public static void setKeyDown(int key, boolean down) {
        if (down) HELD.add(key);
        else HELD.remove(key);
    }
}

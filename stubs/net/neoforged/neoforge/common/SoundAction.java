// Stand-in for NeoForge's SoundAction: a named fluid sound slot.
package net.neoforged.neoforge.common;

public final class SoundAction {
    private final String name;

    private SoundAction(String name) {
        this.name = name;
    }

    /**
     * A new object each call, equal by name; NeoForge caches one instance per name.
     */
    public static SoundAction get(String name) {
        return new SoundAction(name);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SoundAction other && other.name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}

// Stand-in for Sable's entry class: holds the helper the mod queries.
package dev.ryanhcode.sable;

public final class Sable {
    public static final SableHelper HELPER = new SableHelper();

    private Sable() {
    }
}

// Stand-in for Simulated's key bindings: held-state of its keys (no keyboard on the stand-in host).
package dev.simulated_team.simulated.index;

public enum SimKeys {
    ROTATE_MODE;

    private boolean pressed;

    public boolean isPressed() {
        return this.pressed;
    }
}

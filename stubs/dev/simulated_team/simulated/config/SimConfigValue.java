// Stand-in for Simulated's numeric config entries: a value read as a Double or a float.
package dev.simulated_team.simulated.config;

public class SimConfigValue {
    private final double value;

    public SimConfigValue(double value) {
        this.value = value;
    }

    public Double get() {
        return this.value;
    }

    public float getF() {
        return (float) this.value;
    }
}

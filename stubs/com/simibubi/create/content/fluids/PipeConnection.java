// Stand-in for Create's PipeConnection: one face of a pipe and the pressure on it (inbound, outward).
package com.simibubi.create.content.fluids;

import net.createmod.catnip.data.Couple;

import net.minecraft.core.Direction;

public class PipeConnection {

    /** Pressure on this face: first = inbound, second = outward. */
    Couple<Float> pressure = Couple.create(() -> 0f);

    /**
     * The side is ignored here; Create's connection keeps it.
     */
    public PipeConnection(Direction side) {
    }

    public Couple<Float> getPressure() {
        return pressure;
    }

    public void addPressure(boolean inbound, float amount) {
        pressure.set(inbound, pressure.get(inbound) + amount);
    }

    public void wipePressure() {
        pressure = Couple.create(() -> 0f);
    }
}

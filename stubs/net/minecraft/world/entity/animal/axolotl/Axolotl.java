// Stand-in for Minecraft's Axolotl: only the members this mod calls.
package net.minecraft.world.entity.animal.axolotl;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public class Axolotl extends Animal {
    public Axolotl(EntityType<? extends Axolotl> type, Level level) {
        super(type, level);
    }

    @Override
    public int getMaxAirSupply() {
        return 6000;
    }

    public void rehydrate() {
        // Refills fully here; vanilla adds 1800 air, capped at the maximum.
        setAirSupply(getMaxAirSupply());
    }
}

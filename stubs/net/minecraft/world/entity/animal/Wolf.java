// Stand-in for Minecraft's Wolf: only the members this mod calls.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;

public class Wolf extends TamableAnimal {
    private DyeColor collarColor = DyeColor.RED;

    public Wolf(EntityType<? extends Wolf> type, Level level) {
        super(type, level);
    }

    /**
     * Stays RED here, since nothing calls the setter; vanilla collars can be dyed.
     */
    public DyeColor getCollarColor() {
        return collarColor;
    }

    private void setCollarColor(DyeColor color) {
        this.collarColor = color;
    }
}

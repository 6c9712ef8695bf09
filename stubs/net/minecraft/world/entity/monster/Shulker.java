// Stand-in for Minecraft's Shulker: only the members this mod calls.
package net.minecraft.world.entity.monster;

import java.util.Optional;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;

public class Shulker extends Mob {
    /**
     * A plain field here; Minecraft keeps the colour in synced entity data.
     */
    private Optional<DyeColor> variant = Optional.empty();

    public Shulker(EntityType<? extends Shulker> type, Level level) {
        super(type, level);
    }

    public Optional<DyeColor> getVariant() {
        return variant;
    }

    public void setVariant(Optional<DyeColor> variant) {
        this.variant = variant;
    }
}

/*
 * Declares the plant food bucket as a plain BucketItem holding the given fluid, with nothing
 * added.
 */
package edn.lakeopossmc.simulatedhoses.fluids;

import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.material.Fluid;

/**
 * The plant food bucket. It is a BucketItem so NeoForge's FluidBucketWrapper reports its fluid.
 */
public class PlantFoodBucketItem extends BucketItem {
    public PlantFoodBucketItem(Fluid fluid, Item.Properties properties) {
        super(fluid, properties);
    }
}

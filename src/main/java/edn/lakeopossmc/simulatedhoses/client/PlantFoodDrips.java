package edn.lakeopossmc.simulatedhoses.client;

import com.simibubi.create.AllParticleTypes;
import com.simibubi.create.content.fluids.particle.FluidParticleData;

import edn.lakeopossmc.simulatedhoses.HoseFluids;
import edn.lakeopossmc.simulatedhoses.fluids.PlantFoodCoating;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Ambient drips off entities coated in Plant Food.
 */
public final class PlantFoodDrips {

    private PlantFoodDrips() {}

    /** Per-client-tick chance, at full strength, of a coated entity dripping once. Scaled by the strength so a light coat drips less than a full one. */
    private static final float DRIP_CHANCE = 0.35F;
    /** First person only: your own drips come from the lower 60% of your body, so they don't appear in front of the camera. */
    private static final double OWN_DRIP_TOP = 0.6;

    /**
     * Meant to run once per client tick. It does nothing with no level or while paused.
     */
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || mc.isPaused()) return;
        RandomSource random = level.random;

        FluidParticleData drip = null; // made on demand, only if something actually drips this tick

        for (int id : PlantFoodCoating.clientCoated()) {
            Entity entity = level.getEntity(id);
            // Coated ids whose entity isn't loaded on this client are skipped.
            if (entity == null) continue;
            float strength = PlantFoodCoating.strength(entity);
            if (strength <= 0f || entity.isInvisible()) continue;
            // Example: strength 0.5 gives a 0.175 chance to drip this tick.
            if (random.nextFloat() >= DRIP_CHANCE * strength) continue;

            if (drip == null) {
                // One particle data object is shared by every drip this tick and made at most
                // once.
                drip = new FluidParticleData(AllParticleTypes.FLUID_DRIP.get(),
                    new FluidStack(HoseFluids.PLANT_FOOD.get(), 1));
            }

            AABB box = entity.getBoundingBox();
            double maxY;
            // In first person the top is lowered to 60% of the height, for example 1.08 blocks on
            // a 1.8-block player.
            if (entity == mc.player && mc.options.getCameraType().isFirstPerson()) {
                maxY = box.minY + box.getYsize() * OWN_DRIP_TOP;
            } else {
                maxY = box.maxY;
            }
            double x = box.minX + random.nextDouble() * box.getXsize();
            double y = box.minY + random.nextDouble() * (maxY - box.minY);
            double z = box.minZ + random.nextDouble() * box.getZsize();
            // Zero velocity, so the drip particle falls from where it spawns.
            level.addParticle(drip, x, y, z, 0d, 0d, 0d);
        }
    }
}

// Stand-in for Minecraft's ZombieRenderer: the humanoid model with the zombie texture (no armour or held-item layers).
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.Zombie;

public class ZombieRenderer extends LivingEntityRenderer<Zombie, HumanoidModel<Zombie>> {
    private static final ResourceLocation ZOMBIE_LOCATION = ResourceLocation.withDefaultNamespace("textures/entity/zombie/zombie.png");

    public ZombieRenderer(EntityRendererProvider.Context context) {
        // Uses the plain HumanoidModel, while Minecraft's uses ZombieModel, which raises the arms.
        super(context, new HumanoidModel<>(HumanoidModel.createRoot()), 0.5F);
    }

    @Override
    public ResourceLocation getTextureLocation(Zombie zombie) {
        return ZOMBIE_LOCATION;
    }
}

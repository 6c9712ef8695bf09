/*
 * Reuses the potato cannon's hand recoil for the soaker; SuperSoakerClient triggers it on the tick
 * a spray starts.
 */
package edn.lakeopossmc.simulatedhoses.client;

import com.simibubi.create.content.equipment.potatoCannon.PotatoCannonRenderHandler;

import edn.lakeopossmc.simulatedhoses.items.SuperSoakerItem;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * {@link PotatoCannonRenderHandler}'s hand animation, applied to the Super
 * Soaker, without the shot sound.
 */
public class SuperSoakerRenderHandler extends PotatoCannonRenderHandler {

    /**
     * Only soaker stacks get this animation.
     */
    @Override
    protected boolean appliesTo(ItemStack stack) {
        return stack.getItem() instanceof SuperSoakerItem;
    }

    /**
     * Left empty so the recoil plays silently.
     */
    @Override
    protected void playSound(InteractionHand hand, Vec3 position) {}
}

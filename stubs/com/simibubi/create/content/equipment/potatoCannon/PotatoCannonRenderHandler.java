// Stand-in for Create's PotatoCannonRenderHandler: the recoil animation of a held shooting gadget, per hand.
package com.simibubi.create.content.equipment.potatoCannon;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RenderHandEvent;

public class PotatoCannonRenderHandler {

    protected float leftHandAnimation, rightHandAnimation;
    protected float lastLeftHandAnimation, lastRightHandAnimation;
    protected boolean dontReequipLeft, dontReequipRight;

    public void registerListeners(IEventBus bus) {
        bus.addListener(RenderHandEvent.class, this::onRenderPlayerHand);
    }

    public void tick() {
        lastLeftHandAnimation = leftHandAnimation;
        lastRightHandAnimation = rightHandAnimation;
        leftHandAnimation *= animationDecay();
        rightHandAnimation *= animationDecay();
    }

    protected float animationDecay() {
        return 0.8f;
    }

    public void shoot(InteractionHand hand, Vec3 location) {
        if (hand == InteractionHand.MAIN_HAND) rightHandAnimation = .2f;
        else leftHandAnimation = .2f;
        playSound(hand, location);
    }

    public void dontAnimateItem(InteractionHand hand) {
        if (hand == InteractionHand.MAIN_HAND) dontReequipRight = true;
        else dontReequipLeft = true;
    }

    /**
     * Always false here; Create's handler matches the potato cannon.
     */
    protected boolean appliesTo(ItemStack stack) {
        return false;
    }

    /**
     * Both are empty here, while Create plays the cannon sound and draws the recoiling arm and
     * item.
     */
    protected void playSound(InteractionHand hand, Vec3 position) {
    }

    protected void onRenderPlayerHand(RenderHandEvent event) {
    }
}

// Stand-in for Minecraft's Attributes: the vanilla attributes this mod names, as plain instances.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public final class Attributes {
    public static final Holder<Attribute> MAX_HEALTH = make("generic.max_health", 20.0, 1.0, 1024.0);
    public static final Holder<Attribute> MOVEMENT_SPEED = make("generic.movement_speed", 0.7, 0.0, 1024.0);
    public static final Holder<Attribute> KNOCKBACK_RESISTANCE = make("generic.knockback_resistance", 0.0, 0.0, 1.0);
    public static final Holder<Attribute> BLOCK_INTERACTION_RANGE = make("player.block_interaction_range", 4.5, 0.0, 64.0);

    private Attributes() {
    }

    /**
     * These are direct holders, not registry entries as in vanilla, so they carry no key.
     */
    private static Holder<Attribute> make(String id, double defaultValue, double min, double max) {
        return Holder.direct(new Attribute("attribute.name." + id, defaultValue, min, max));
    }
}

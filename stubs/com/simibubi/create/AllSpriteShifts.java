// Stand-in for Create's AllSpriteShifts: the hose pulley coil scroll.
package com.simibubi.create;

import net.createmod.catnip.render.SpriteShiftEntry;
import net.createmod.catnip.render.SpriteShifter;

public class AllSpriteShifts {

    public static final SpriteShiftEntry HOSE_PULLEY_COIL = SpriteShifter.get(Create.asResource("block/hose_pulley_rope_coil"),
            Create.asResource("block/hose_pulley_rope_coil_scroll"));
}

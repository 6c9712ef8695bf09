/*
 * Builds the goggles readout of flow through a hose endpoint. addFlowTooltip adds lines only when
 * the endpoint has an attached hose holder or a coupled endpoint, and reports whether it added
 * any. addFlowLines writes a header, a pressure line and the flow amount.
 */
package edn.lakeopossmc.simulatedhoses.hose;

import com.simibubi.create.foundation.utility.CreateLang;

import java.util.List;

import net.createmod.catnip.lang.LangBuilder;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/** Goggles readout of the flow through a hose endpoint. */
public final class HoseGoggles {

    public static boolean addFlowTooltip(List<Component> tooltip, HoseEndpoint endpoint) {
        boolean hosed = endpoint.getHoseHolder() != null && endpoint.getHoseHolder().isAttached();
        if (!hosed && endpoint.getCoupledEndpoint() == null) return false;
        addFlowLines(tooltip, endpoint.getHoseFlow());
        return true;
    }

    public static void addFlowLines(List<Component> tooltip, int mbPerTick) {
        lang().translate("goggles.fluid_stats")
                .forGoggles(tooltip);
        lang().translate("goggles.fluid_pressure")
                .style(ChatFormatting.GRAY)
                .forGoggles(tooltip);
        // The sign of the flow is dropped, so -40 and 40 both show as 40.
        lang().translate("goggles.flow", Math.abs(mbPerTick))
                .style(ChatFormatting.AQUA)
                .space()
                .add(CreateLang.translate("gui.goggles.at_current_speed")
                        .style(ChatFormatting.DARK_GRAY))
                .forGoggles(tooltip, 1);
    }

    /**
     * A new builder is made for each line, each under the simulatedhoses key namespace.
     */
    private static LangBuilder lang() {
        return new LangBuilder("simulatedhoses");
    }

    private HoseGoggles() {}
}

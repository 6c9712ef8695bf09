package edn.lakeopossmc.simulatedhoses.client;

import com.simibubi.create.AllTags;
import com.simibubi.create.content.equipment.goggles.GogglesItem;
import com.simibubi.create.content.equipment.wrench.WrenchItem;
import com.simibubi.create.content.kinetics.base.IRotate;
import com.simibubi.create.foundation.gui.RemovedGuiUtils;
import com.simibubi.create.infrastructure.config.AllConfigs;
import com.simibubi.create.infrastructure.config.CClient;

import dev.ryanhcode.sable.Sable;

import edn.lakeopossmc.simulatedhoses.HoseItems;
import edn.lakeopossmc.simulatedhoses.SimulatedHosesMod;
import edn.lakeopossmc.simulatedhoses.auger.AugerStress;
import edn.lakeopossmc.simulatedhoses.auger.FlexibleAugerBreakPacket;
import edn.lakeopossmc.simulatedhoses.auger.FlexibleAugerResizePacket;
import edn.lakeopossmc.simulatedhoses.auger.FlexibleAugerWrenchPacket;
import edn.lakeopossmc.simulatedhoses.blocks.FlexibleAugerConnectorBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.createmod.catnip.lang.LangNumberFormat;
import net.minecraft.ChatFormatting;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHighlightEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Client-side handling for flexible augers: hover targeting along the look ray, item interactions on
 * the hovered auger, a goggle-style tooltip overlay, kinetic hum and line indicator particles.
 */
public final class FlexibleAugerClientHandler {
    /** Items in this tag break a hovered auger. */
    private static final TagKey<Item> DESTROYS_ROPE =
            TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("simulated", "destroys_rope"));

    private static final ResourceLocation CREATE_GOGGLE_LAYER =
            ResourceLocation.fromNamespaceAndPath("create", "goggle_info");

    private static final ResourceLocation GOGGLES = ResourceLocation.fromNamespaceAndPath("create", "goggles");

    /** Ticks between line indicator bursts over the hovered segment. */
    private static final int INDICATOR_INTERVAL = 100;

    // Line indicator layout: arms, particles per arm, lifespan and radii.
    private static final int ARMS = 3;
    private static final int PER_ARM = 20;
    private static final int LIFESPAN = 10;
    private static final float RADIUS_1 = 0.4f;
    private static final float RADIUS_2 = 0.32f;

    @Nullable
    private static UUID hovered;
    /** Segment under the cursor, -1 if none. */
    private static int hoveredSegment = -1;
    /** Whether the player wears goggles this tick. */
    private static boolean goggles;
    /** Consecutive ticks over the same target - drives the overlay's fade-in. */
    private static int hoverTicks;
    /** Ticks until the next indicator burst. */
    private static int indicatorCooldown;

    public static void register(IEventBus modEventBus) {
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> tick());
        NeoForge.EVENT_BUS.addListener(FlexibleAugerClientHandler::onClickInput);
        NeoForge.EVENT_BUS.addListener(FlexibleAugerClientHandler::onHighlight);
        NeoForge.EVENT_BUS.addListener(FlexibleAugerClientHandler::onRenderLayer);
        // The overlay is its own GUI layer above the hotbar.
        modEventBus.addListener((RegisterGuiLayersEvent event) -> event.registerAbove(VanillaGuiLayers.HOTBAR,
                SimulatedHosesMod.asResource("flexible_auger_goggles"),
                FlexibleAugerClientHandler::renderOverlay));
    }

    /** The auger under the cursor this tick. */
    @Nullable
    public static UUID hovered() {
        return hovered;
    }

    private static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        // No hum while paused.
        if (minecraft.level != null && !minecraft.isPaused()) hum(minecraft.level);
        // The previous target is kept so a change can be detected. The current target is then
        // cleared, so a tick with no valid hit leaves nothing hovered.
        UUID before = hovered;
        int segmentBefore = hoveredSegment;
        hovered = null;
        hoveredSegment = -1;
        goggles = minecraft.player != null && GogglesItem.isWearingGoggles(minecraft.player);
        // Targeting runs only with goggles on, or with an item that works on augers in the main
        // hand.
        if (minecraft.player != null && minecraft.level != null && (goggles || worksOnAugers(minecraft.player.getMainHandItem()))) {
            FlexibleAugerRenderer.Hit hit = findHovered(minecraft);
            if (hit != null) {
                hovered = hit.id();
                hoveredSegment = hit.segment();
            }
        }
        // Moving to another auger or segment, or to nothing, restarts the overlay fade. It also
        // zeroes the cooldown, so the first burst on a new target fires at once.
        if (hovered == null || !hovered.equals(before) || hoveredSegment != segmentBefore) {
            hoverTicks = 0;
            indicatorCooldown = 0;
        }
        if (hovered == null) return;
        hoverTicks++;
        // The pre-decrement takes a cooldown of 0 to -1, which fires immediately. After that a
        // burst fires every INDICATOR_INTERVAL ticks. hoverTicks still counts without goggles.
        if (!goggles || hoveredSegment < 0 || --indicatorCooldown > 0) return;
        indicatorCooldown = INDICATOR_INTERVAL;
        spawnIndicators(minecraft.level, hovered, hoveredSegment);
    }

    /** Nearest auger under the look ray within the interaction reach, plus its segment. */
    @Nullable
    private static FlexibleAugerRenderer.Hit findHovered(Minecraft minecraft) {
        Vec3 eye = minecraft.player.getEyePosition();
        // One block beyond the normal interaction range.
        double reach = minecraft.player.blockInteractionRange() + 1.0;
        Vec3 end = eye.add(minecraft.player.getViewVector(1.0f).scale(reach));
        // tMax is a squared distance, to match distanceToSqr below. For example, a range of 4.5
        // gives a reach of 5.5 and a tMax of 30.25.
        double tMax = reach * reach;
        HitResult real = minecraft.hitResult;
        if (real != null && real.getType() != HitResult.Type.MISS) {
            // The regular hit, projected out of its sub-level, bounds the search.
            Vec3 at = real.getLocation();
            // The regular hit may lie inside a sub-level. It is projected to world space before
            // being compared with the eye, so an auger behind that hit is not hovered.
            Vector3d world = Sable.HELPER.projectOutOfSubLevel(minecraft.level, new Vector3d(at.x, at.y, at.z));
            tMax = Math.min(tMax, eye.distanceToSqr(world.x, world.y, world.z));
        }
        return FlexibleAugerRenderer.raycast(eye, end, tMax);
    }

    private static boolean worksOnAugers(ItemStack stack) {
        return AllTags.AllItemTags.CHAIN_RIDEABLE.matches(stack)
                || stack.is(DESTROYS_ROPE)
                || stack.is(HoseItems.FLEXIBLE_AUGER.get());
    }

    /** Whether two connectors can be joined: distinct, both connectors, and neither already holding an auger. */
    public static boolean canConnect(Level level, BlockPos first, BlockPos pos) {
        return !pos.equals(first)
                && level.getBlockEntity(first) instanceof FlexibleAugerConnectorBlockEntity
                && level.getBlockEntity(pos) instanceof FlexibleAugerConnectorBlockEntity
                && !FlexibleAugerRenderer.holds(first)
                && !FlexibleAugerRenderer.holds(pos);
    }

    private static void onClickInput(InputEvent.InteractionKeyMappingTriggered event) {
        // Only main-hand use clicks over a hovered auger are handled; anything else falls through
        // to normal interaction.
        if (!event.isUseItem() || event.getHand() != InteractionHand.MAIN_HAND || hovered == null) return;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) return;
        ItemStack held = minecraft.player.getMainHandItem();
        if (held.is(HoseItems.FLEXIBLE_AUGER.get())) {
            // Resize the hovered auger: longer normally, shorter while sneaking.
            PacketDistributor.sendToServer(new FlexibleAugerResizePacket(hovered, !minecraft.player.isShiftKeyDown()));
            event.setCanceled(true);
            event.setSwingHand(true);
            return;
        }
        if (held.getItem() instanceof WrenchItem && !minecraft.player.isShiftKeyDown()) {
            // Wrench the hovered segment; the click is consumed even over a gap.
            if (hoveredSegment >= 0) {
                PacketDistributor.sendToServer(new FlexibleAugerWrenchPacket(hovered, hoveredSegment));
            }
            event.setCanceled(true);
            // The arm swings only when a wrench packet was actually sent.
            event.setSwingHand(hoveredSegment >= 0);
            return;
        }
        // Sneaking with a chain-rideable item, or holding a rope-destroying item, breaks the auger.
        boolean sneakingWithChain = AllTags.AllItemTags.CHAIN_RIDEABLE.matches(held) && minecraft.player.isShiftKeyDown();
        if (sneakingWithChain || held.is(DESTROYS_ROPE)) {
            PacketDistributor.sendToServer(new FlexibleAugerBreakPacket(hovered));
            // Cleared at once, so the outline suppression and overlay stop before the next tick
            // retargets.
            hovered = null;
            event.setCanceled(true);
            event.setSwingHand(true);
        }
    }

    /** Suppresses the block outline while an auger is hovered. */
    private static void onHighlight(RenderHighlightEvent.Block event) {
        if (hovered != null) event.setCanceled(true);
    }

    private record Flow(float speed, float theoreticalSpeed, boolean forward) {}

    /** Kinetic state from whichever connector end is present; {@code forward} is relative to the start. */
    @Nullable
    private static Flow flow(Level level, FlexibleAugerRenderer.View view) {
        if (level.getBlockEntity(view.start()) instanceof FlexibleAugerConnectorBlockEntity start) {
            return new Flow(start.getSpeed(), start.getTheoreticalSpeed(), start.flowsAway());
        }
        if (level.getBlockEntity(view.end()) instanceof FlexibleAugerConnectorBlockEntity end) {
            // The end connector's direction is inverted, so forward is always relative to the
            // start.
            return new Flow(end.getSpeed(), end.getTheoreticalSpeed(), !end.flowsAway());
        }
        return null;
    }

    /** Kinetic hum at every segment of every turning auger. */
    private static void hum(ClientLevel level) {
        Vector3f center = new Vector3f();
        for (FlexibleAugerRenderer.View view : FlexibleAugerRenderer.views()) {
            float[] pose = view.drawn();
            if (pose == null) continue; // not drawn yet
            Flow flow = flow(level, view);
            if (flow == null || flow.speed() == 0) continue;
            // The pose holds 12 leading floats and then 7 per segment; for example, a length of 33
            // gives 3 segments.
            int segments = (pose.length - 12) / 7;
            for (int i = 0; i < segments; i++) {
                FlexibleAugerRenderer.segmentPosition(pose, i, center);
                KineticHum.at(new Vec3(center.x, center.y, center.z), flow.speed());
            }
        }
    }

    /** Hides Create's goggle overlay while this one is showing. */
    private static void onRenderLayer(RenderGuiLayerEvent.Pre event) {
        // Create's layer is cancelled whenever an auger is hovered with goggles on, even on ticks
        // where this overlay draws nothing.
        if (hovered != null && goggles && CREATE_GOGGLE_LAYER.equals(event.getName())) {
            event.setCanceled(true);
        }
    }

    /**
     * Goggle-style tooltip for the hovered segment - its stress impact and carried item - placed by
     * Create's overlay config and faded and slid in over the first ticks of hovering.
     */
    private static void renderOverlay(GuiGraphics graphics, DeltaTracker delta) {
        Minecraft minecraft = Minecraft.getInstance();
        if (hovered == null || hoveredSegment < 0 || !goggles) return;
        if (minecraft.options.hideGui || minecraft.level == null || minecraft.gameMode == null
                || minecraft.gameMode.getPlayerMode() == GameType.SPECTATOR) return;
        FlexibleAugerRenderer.View view = FlexibleAugerRenderer.view(hovered);
        if (view == null) return;

        List<Component> tooltip = new ArrayList<>();
        // Stress impact of one segment at the current speed.
        double impact = AugerStress.segment();
        if (!Mth.equal(impact, 0)) {
            Flow flow = flow(minecraft.level, view);
            // The absolute theoretical speed keeps stress positive in either direction. With no
            // connector present, stress is 0.
            double stress = impact * Math.abs(flow != null ? flow.theoreticalSpeed() : 0f);
            tooltip.add(Component.literal("    ").append(Component.translatable("create.gui.goggles.kinetic_stats")));
            tooltip.add(Component.literal("    ")
                    .append(Component.translatable("create.tooltip.stressImpact").withStyle(ChatFormatting.GRAY)));
            tooltip.add(Component.literal("     ")
                    .append(Component.literal(LangNumberFormat.format(stress))
                            .append(Component.translatable("create.generic.unit.stress"))
                            .append(" ")
                            .append(Component.translatable("create.gui.goggles.at_current_speed")
                                    .withStyle(ChatFormatting.DARK_GRAY))
                            .withStyle(ChatFormatting.AQUA)));
        }
        List<ItemStack> contents = view.contents();
        // The hovered segment can lie past the contents list; it is then shown as carrying
        // nothing.
        ItemStack carried = hoveredSegment < contents.size() ? contents.get(hoveredSegment) : ItemStack.EMPTY;
        if (!carried.isEmpty()) {
            tooltip.add(Component.literal("    ")
                    .append(Component.translatable("create.tooltip.chute.contains",
                            Component.translatable(carried.getDescriptionId()).getString(), carried.getCount())
                            .withStyle(ChatFormatting.GREEN)));
        }
        if (tooltip.isEmpty()) return; // nothing to show

        int textWidth = 0;
        for (FormattedText line : tooltip) textWidth = Math.max(textWidth, minecraft.font.width(line));
        // 8 px for the first line, plus a 2 px gap and 10 px for each further line; for example, 3
        // lines give 8 + 2 + 20 = 30.
        int boxHeight = 8 + (tooltip.size() > 1 ? 2 + (tooltip.size() - 1) * 10 : 0);
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();
        // Offset from screen center per Create's overlay config, clamped to keep the box on screen.
        CClient config = AllConfigs.client();
        // Each coordinate is clamped so the box ends at least 20 px inside the right and bottom
        // edges.
        int x = Math.min(width / 2 + config.overlayOffsetX.get(), width - textWidth - 20);
        int y = Math.min(height / 2 + config.overlayOffsetY.get(), height - boxHeight - 20);

        // Fade in over 24 ticks while sliding in from the side of the configured offset.
        float fade = Mth.clamp((hoverTicks + delta.getGameTimeDeltaPartialTick(false)) / 24f, 0.0F, 1.0F);
        boolean custom = config.overlayCustomColor.get();
        int background = scaleAlpha(custom ? config.overlayBackgroundColor.get() : VANILLA_BACKGROUND, fade);
        int borderTop = scaleAlpha(custom ? config.overlayBorderColorTop.get() : VANILLA_BORDER_TOP, fade);
        int borderBottom = scaleAlpha(custom ? config.overlayBorderColorBot.get() : VANILLA_BORDER_BOTTOM, fade);
        graphics.pose().pushPose();
        // The slide is (1 - fade)^3 * 8 px, so fade 0.5 gives 1 px. Adding 0.5 makes a zero X
        // offset slide from the positive side.
        if (fade < 1.0F) graphics.pose().translate(
                Math.pow(1.0F - fade, 3) * Math.signum(config.overlayOffsetX.get() + 0.5F) * 8.0, 0, 0);

        // Goggles icon above the box.
        graphics.pose().pushPose();
        // Raised in z so the icon draws over the tooltip box.
        graphics.pose().translate(0.0F, 0.0F, 450.0F);
        graphics.renderItem(new ItemStack(BuiltInRegistries.ITEM.get(GOGGLES)), x + 10, y - 16);
        graphics.pose().popPose();
        RemovedGuiUtils.drawHoveringText(graphics, tooltip, x, y,
                width, height, -1, background, borderTop, borderBottom, minecraft.font);
        graphics.pose().popPose();
    }

    // Tooltip colours used when the overlay's custom colours are off.
    private static final int VANILLA_BACKGROUND = 0xB4100010;
    private static final int VANILLA_BORDER_TOP = 0x505000FF;
    private static final int VANILLA_BORDER_BOTTOM = 0x5028007F;

    /** Multiply a color's alpha by the fade progress, keeping its RGB. */
    private static int scaleAlpha(int color, float scale) {
        // The unsigned shift reads the alpha as 0..255; for example, 0xB4 (180) at a scale of 0.5
        // becomes 90.
        int alpha = Math.round(((color >>> 24) & 0xFF) * scale);
        return (alpha << 24) | (color & 0x00FFFFFF);
    }

    /** Line indicator particles along the hovered segment, pointing in the direction of flow. */
    private static void spawnIndicators(ClientLevel level, UUID id, int segment) {
        FlexibleAugerRenderer.View view = FlexibleAugerRenderer.view(id);
        if (view == null || view.drawn() == null) return; // not drawn yet
        Flow flow = flow(level, view);
        if (flow == null || flow.speed() == 0) return;
        IRotate.SpeedLevel speedLevel = IRotate.SpeedLevel.of(flow.speed());
        float particleSpeed = Math.abs(speedLevel.getParticleSpeed());
        float[] pose = view.drawn();
        // The segment came from an earlier raycast and may be past the current pose's segment
        // count.
        if (segment >= (pose.length - 12) / 7) return;
        Vector3f center = FlexibleAugerRenderer.segmentPosition(pose, segment, new Vector3f());
        Quaternionf orientation = FlexibleAugerRenderer.segmentOrientation(pose, segment, new Quaternionf());
        // The axis points along the flow; particles start half a pitch behind the segment center.
        Vector3f axis = orientation.transform(new Vector3f(0, flow.forward() ? 1f : -1f, 0));
        Vector3f side = orientation.transform(new Vector3f(1, 0, 0));
        float pitch = 1.375f;
        // With a pitch of 1.375, the origin sits 0.6875 behind the segment centre along the flow.
        Vector3f origin = new Vector3f(center).fma(-pitch * 0.5f, axis);
        // Three arms of 20 particles make 60 per burst, with arm phases of 0, 1/3 and 2/3.
        for (int arm = 0; arm < ARMS; arm++) {
            for (int p = 0; p < PER_ARM; p++) {
                Minecraft.getInstance().particleEngine.add(new AugerLineIndicatorParticle(
                        level, origin, axis, side, pitch, speedLevel.getColor(), particleSpeed,
                        RADIUS_1, RADIUS_2, arm / 3f, LIFESPAN));
            }
        }
    }

    private FlexibleAugerClientHandler() {}
}

package edn.lakeopossmc.simulatedhoses.fluids;

import edn.lakeopossmc.simulatedhoses.HoseEffects;
import edn.lakeopossmc.simulatedhoses.HoseFluids;
import edn.lakeopossmc.simulatedhoses.SimulatedHosesMod;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Plant food: a thin green slime sheen. A living entity in plant food gets
 * coated for {@link #DURATION} ticks, and the sheen fades over the final
 * {@link #FADE_TICKS}. Water, rain or bubbles wash it clean.
 *
 * <p>The coat itself is just a {@code gooped} effect. What it does to the body
 * is the effect's business ({@code GoopedEffect}); this class only applies it
 * and carries it to every tracking client. The payload carries the REMAINING
 * duration, not an expiry tick: the re-send fires when the server's and
 * client's timers have drifted apart by more than a second.
 */
public final class PlantFoodCoating {
    public static final int DURATION = 600;
    /** Ticks at the end of the coat fading out. */
    public static final int FADE_TICKS = 100;

    /** a tracked entity re-syncs once the two timers drift further apart than this */
    private static final int REFRESH_AFTER = 20;
    /** duration sent for an infinite coat */
    private static final int FOREVER = 1073741823;

    /** Server: per entity, the duration last sent and the game time it was
     *  sent at; {@code synced[0] - (now - synced[1])} is what the clients
     *  should currently hold. */
    private static final Map<LivingEntity, long[]> SYNCED = new WeakHashMap<>();
    /** Client: entity id → ticks of sheen left (the payload's remaining
     *  duration, counted down once per client tick). Absent = no sheen. */
    private static final Map<Integer, Integer> CLIENT = new HashMap<>();

    private PlantFoodCoating() {}

    /** Coat an entity: apply the effect, or refresh it if it's already gooped.
     *  Infinite, amplified and nearly fresh coats are left alone. */
    public static void coat(LivingEntity entity) {
        MobEffectInstance existing = entity.getEffect(HoseEffects.GOOPED);
        // A coat refreshed in the last 20 ticks (duration above 580) is left as is, so standing in
        // plant food does not re-add the effect every tick. A stronger or infinite coat from
        // elsewhere is never shortened.
        if (existing != null && (existing.isInfiniteDuration() || existing.getAmplifier() > 0 || existing.getDuration() > DURATION - 20)) return;
        entity.addEffect(new MobEffectInstance(HoseEffects.GOOPED, DURATION));
    }

    /** Server players are ticked here; other living entities through {@link #onEntityTick}. */
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player) tick(player);
    }

    public static void onEntityTick(EntityTickEvent.Post event) {
        // Players are excluded here because onPlayerTick already ticks them; this avoids a double
        // tick.
        if (event.getEntity() instanceof LivingEntity living && !(living instanceof Player) && !living.level().isClientSide()) tick(living);
    }

    private static void tick(LivingEntity entity) {
        if (entity.isAlive() && entity.isInFluidType(HoseFluids.PLANT_FOOD_TYPE.get())) {
            coat(entity);
        }
        MobEffectInstance coat = entity.getEffect(HoseEffects.GOOPED);
        // death, water, rain or bubbles remove the coat
        if (coat != null && (!entity.isAlive() || entity.isInWaterRainOrBubble())) {
            entity.removeEffect(HoseEffects.GOOPED);
            coat = null;
        }
        long now = entity.level().getGameTime();
        long[] synced = SYNCED.get(entity);
        if (coat == null) {
            if (synced != null) {
                SYNCED.remove(entity);
                // Clients are told to clear only if something was sent before.
                send(entity, 0);
            }
            return;
        }
        int pushed = coat.isInfiniteDuration() ? FOREVER : coat.getDuration();
        // Example: 600 sent at game time 1000, so at 1030 clients hold 570. An effect at 570 needs
        // no send; a coat refreshed to 600 is 30 off, beyond 20, and gets re-sent.
        long estimate = synced == null ? -1 : synced[0] - (now - synced[1]);
        if (synced == null || Math.abs(estimate - pushed) > REFRESH_AFTER) {
            SYNCED.put(entity, new long[]{pushed, now});
            send(entity, pushed);
        }
    }

    /** Newly tracked: bring the watcher up to the current coat right away. */
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (event.getTarget() instanceof LivingEntity target && event.getEntity() instanceof ServerPlayer watcher) {
            MobEffectInstance coat = target.getEffect(HoseEffects.GOOPED);
            // Only the new watcher is sent the coat. SYNCED is left alone because the other
            // clients are unaffected.
            if (coat != null) PacketDistributor.sendToPlayer(watcher, new Packet(target.getId(), coat.isInfiniteDuration() ? FOREVER : coat.getDuration()));
        }
    }

    private static void send(LivingEntity entity, int ticks) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity, new Packet(entity.getId(), ticks));
    }

    // ---- client ----

    public static boolean isCoated(Entity entity) {
        if (!(entity instanceof LivingEntity)) return false;
        // The client reads the packet-fed map, and the server reads the effect itself.
        return entity.level().isClientSide() ? CLIENT.containsKey(entity.getId()) : ((LivingEntity) entity).hasEffect(HoseEffects.GOOPED);
    }

    /** 0..1 sheen strength, fading linearly over the last 100 ticks. */
    public static float strength(Entity entity) {
        Integer left = CLIENT.get(entity.getId());
        // Example: 50 ticks left gives 0.5, and 100 or more gives full strength.
        return left == null ? 0 : Math.min(1, left / (float) FADE_TICKS);
    }

    public static void clientTick() {
        // Counts down locally and drops an entry at zero, so the sheen ends even without a
        // clearing packet.
        CLIENT.replaceAll((id, left) -> left - 1);
        CLIENT.values().removeIf(left -> left <= 0);
    }

    /** Ids of the entities currently coated on the client. */
    public static Set<Integer> clientCoated() {
        // A copy lets callers iterate while clientTick changes the map.
        return Set.copyOf(CLIENT.keySet());
    }

    public static void clientReset() {
        CLIENT.clear();
    }

    // ---- packet ----

    /** {@code ticks} is the duration left, not a timestamp. 0 clears. */
    public record Packet(int entityId, int ticks) implements CustomPacketPayload {
        public static final Type<Packet> TYPE = new Type<>(SimulatedHosesMod.asResource("plant_food_coating"));

        public static final StreamCodec<RegistryFriendlyByteBuf, Packet> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, Packet::entityId,
            ByteBufCodecs.VAR_INT, Packet::ticks,
            Packet::new
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    // ---- networking ----
    public static void registerPacket(RegisterPayloadHandlersEvent event) {
        // Version "1" must match on both sides. The packet only travels from server to client.
        event.registrar("1").playToClient(Packet.TYPE, Packet.CODEC, PlantFoodCoating::handle);
    }

    private static void handle(Packet packet, IPayloadContext context) {
        // Zero or less removes the entry, matching the clear sent when a coat ends.
        if (packet.ticks() <= 0) CLIENT.remove(packet.entityId());
        else CLIENT.put(packet.entityId(), packet.ticks());
    }
}

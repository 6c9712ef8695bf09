/*
 * Extends the rope-strand holder behaviour of a Create smart block entity so a rope strand acts as
 * a hose. Severing a hose the block owns shows coupler-item particles and a copper-break sound
 * along the old strand, then gives a coupler back to the player or drops it. getPartner reads the
 * strand's far attachment to find the block entity at the hose's other end. The static range
 * helpers read the simulation's server config and fall back to fixed values when reading it
 * throws.
 */
package edn.lakeopossmc.simulatedhoses.hose;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBehavior;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.RopeAttachment;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.RopeAttachmentPoint;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.ServerRopeStrand;
import dev.simulated_team.simulated.service.SimConfigService;

import edn.lakeopossmc.simulatedhoses.HoseItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

public class HoseHolderBehavior extends RopeStrandHolderBehavior {

    public HoseHolderBehavior(SmartBlockEntity be) {
        super(be);
    }

    @Nullable
    public static HoseHolderBehavior get(Level level, BlockPos pos) {
        // Returns null unless the position holds a smart block entity whose behaviour of this TYPE
        // is a hose holder.
        return level.getBlockEntity(pos) instanceof SmartBlockEntity sbe
                && sbe.getBehaviour(TYPE) instanceof HoseHolderBehavior hose ? hose : null;
    }

    // Severing an owned hose bursts it with coupler particles and a sound,
    // then returns the coupler to the cutter or drops it into the world.
    @Override
    public void destroyRope(@Nullable ServerPlayer player, @Nullable Vec3 ropeDropPos, boolean returnItem) {
        ServerRopeStrand strand = getOwnedStrand();
        Level level = this.blockEntity.getLevel();
        // Without an owned strand or a level, the base class alone handles removal, with no
        // effects and no coupler.
        if (!ownsRope() || strand == null || level == null) {
            super.destroyRope(player, ropeDropPos, false);
            return;
        }

        // The strand's points and midpoint are read before the base call tears the strand down.
        // The midpoint is copied so later changes can't move it. With 5 points, burstAt is point
        // index 2.
        List<Vector3d> oldPoints = strand.getPoints();
        Vector3d burstAt = new Vector3d(oldPoints.get(oldPoints.size() / 2));
        // The returnItem argument is always false here. Only the coupler handled below is given
        // back by this method.
        super.destroyRope(player, ropeDropPos, false);

        if (level instanceof ServerLevel serverLevel) {
            ItemParticleOption sparks = new ItemParticleOption(ParticleTypes.ITEM,
                    new ItemStack(HoseItems.HOSE_COUPLER.get()));
            for (Vector3d point : oldPoints) {
                // Four particles are sent per strand point, with a 0.1 spread on each axis and
                // speed 0.05.
                serverLevel.sendParticles(sparks, point.x, point.y, point.z, 4, 0.1, 0.1, 0.1, 0.05);
            }
            serverLevel.playSound(null, burstAt.x, burstAt.y, burstAt.z,
                    SoundEvents.COPPER_BREAK, SoundSource.BLOCKS, 0.8f, 1.2f);
        }

        // Effects play even when no coupler is returned.
        if (!returnItem) {
            return;
        }
        ItemStack coupler = new ItemStack(HoseItems.HOSE_COUPLER.get());
        if (player != null) {
            // Players with infinite materials only get a coupler back when they have none.
            if (!player.hasInfiniteMaterials() || !player.getInventory().contains(coupler)) {
                player.getInventory().placeItemBackInInventory(coupler);
            }
        } else {
            // Without a player the coupler drops at the given position, or mid-hose.
            if (ropeDropPos != null) {
                // burstAt is reused as the drop point, so without ropeDropPos the coupler lands at
                // the hose midpoint.
                burstAt.set(ropeDropPos.x, ropeDropPos.y, ropeDropPos.z);
            }
            level.addFreshEntity(new ItemEntity(level, burstAt.x, burstAt.y, burstAt.z, coupler));
        }
    }

    @Nullable
    public BlockEntity getPartner() {
        Level level = this.blockEntity.getLevel();
        // Partners are only resolved on the server, since the strand used is a server strand.
        if (level == null || level.isClientSide()) {
            return null;
        }
        ServerRopeStrand strand = getAttachedStrand();
        if (strand == null) {
            return null;
        }

        // The owner of the strand looks at its END attachment, and the other holder looks at
        // START, so each side reads the opposite end.
        RopeAttachment attachment = strand.getAttachment(ownsRope() ? RopeAttachmentPoint.END : RopeAttachmentPoint.START);
        // An unloaded partner position yields null rather than loading its chunk.
        if (attachment == null || !level.isLoaded(attachment.blockAttachment())) {
            return null;
        }

        return level.getBlockEntity(attachment.blockAttachment());
    }

    public static double maxHoseLength() {
        try {
            // Reading the server config can throw, for example when the config is not available.
            // In that case a range of 40 blocks is used.
            return SimConfigService.INSTANCE.server().blocks.maxRopeRange.get();
        } catch (Throwable ignored) {
            return 40.0;
        }
    }

    public static double winchStretchAllowed() {
        try {
            return SimConfigService.INSTANCE.server().blocks.maxRopeStretchAllowed.get();
        } catch (Throwable ignored) {
            // The stretch fallback is 25.0 when reading the config throws.
            return 25.0;
        }
    }
}

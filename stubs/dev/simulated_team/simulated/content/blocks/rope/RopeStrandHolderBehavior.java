// Stand-in for Simulated's RopeStrandHolderBehavior: one end of a rope strand; the owner (START) lays it straight.
package dev.simulated_team.simulated.content.blocks.rope;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import dev.ryanhcode.sable.Sable;
import dev.simulated_team.simulated.content.blocks.rope.strand.client.ClientRopeStrand;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.RopeAttachment;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.RopeAttachmentPoint;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.ServerLevelRopeManager;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.ServerRopeStrand;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class RopeStrandHolderBehavior extends BlockEntityBehaviour {
    public static final BehaviourType<RopeStrandHolderBehavior> TYPE = new BehaviourType<>("rope_strand_holder");

    @Nullable
    private UUID strandId;
    private boolean owner;
    /** Owner only: the END position and item flag read from NBT, to rebuild the strand after loading. */
    @Nullable
    private BlockPos savedEnd;
    private boolean savedDropsItem;
    private int savedPointCount;
    private double savedExtension;
    @Nullable
    private ClientRopeStrand clientStrand;

    public RopeStrandHolderBehavior(SmartBlockEntity be) {
        super(be);
    }

    @Override
    public BehaviourType<?> getType() {
        return TYPE;
    }

    @Nullable
    public static RopeStrandHolderBehavior at(Level level, BlockPos pos) {
        return level.isLoaded(pos) ? BlockEntityBehaviour.get(level, pos, TYPE) : null;
    }

    public boolean isAttached() {
        return this.strandId != null;
    }

    public boolean ownsRope() {
        return this.owner && this.strandId != null;
    }

    @Nullable
    public ServerRopeStrand getAttachedStrand() {
        Level level = this.getWorld();
        return level == null || this.strandId == null ? null : ServerLevelRopeManager.get(level).getStrand(this.strandId);
    }

    @Nullable
    public ServerRopeStrand getOwnedStrand() {
        return this.ownsRope() ? this.getAttachedStrand() : null;
    }

    @Nullable
    public ClientRopeStrand getClientStrand() {
        return this.clientStrand;
    }

    /** Ties a new rope from this holder (START, the owner) to the target (END). */
    public boolean createRope(RopeStrandHolderBehavior target, boolean dropItem) {
        Level level = this.getWorld();
        if (level == null || level.isClientSide || target == this || target.getWorld() != level
                || this.isAttached() || target.isAttached()) {
            return false;
        }
        ServerRopeStrand strand = new ServerRopeStrand(UUID.randomUUID(), new RopeAttachment(this.getPos()),
                new RopeAttachment(target.getPos()), dropItem);
        ServerLevelRopeManager.get(level).add(strand);
        this.attach(strand.getId(), true);
        target.attach(strand.getId(), false);
        strand.layOut(worldEnd(level, this.getPos()), worldEnd(level, target.getPos()));
        return true;
    }

    private void attach(@Nullable UUID id, boolean owner) {
        this.strandId = id;
        this.owner = owner && id != null;
        this.savedEnd = null;
        if (id == null) this.clientStrand = null;
        this.blockEntity.notifyUpdate();
    }

    /**
     * Unties the rope at both ends and forgets the strand. The plain rope has no item to give back on this host,
     * so returnItem is for overrides.
     */
    public void destroyRope(@Nullable ServerPlayer player, @Nullable Vec3 ropeDropPos, boolean returnItem) {
        Level level = this.getWorld();
        ServerRopeStrand strand = this.getAttachedStrand();
        if (level != null && strand != null) {
            ServerLevelRopeManager.get(level).remove(strand);
            for (RopeAttachmentPoint point : RopeAttachmentPoint.values()) {
                RopeAttachment attachment = strand.getAttachment(point);
                RopeStrandHolderBehavior other = attachment == null ? null : at(level, attachment.blockAttachment());
                if (other != null && other != this && strand.getId().equals(other.strandId)) other.attach(null, false);
            }
        }
        if (this.isAttached()) this.attach(null, false);
    }

    /** The holder owning this rope: this one, or the one at START. */
    @Nullable
    public RopeStrandHolderBehavior getOwner() {
        if (this.ownsRope()) return this;
        ServerRopeStrand strand = this.getAttachedStrand();
        Level level = this.getWorld();
        RopeAttachment start = strand == null ? null : strand.getAttachment(RopeAttachmentPoint.START);
        return level == null || start == null ? null : at(level, start.blockAttachment());
    }

    @Override
    public void destroy() {
        Level level = this.getWorld();
        if (level == null || level.isClientSide || !this.isAttached()) return;
        ServerRopeStrand strand = this.getAttachedStrand();
        RopeStrandHolderBehavior owner = this.getOwner();
        (owner != null ? owner : this).destroyRope(null, Vec3.atCenterOf(this.getPos()), strand == null || strand.dropsItem());
    }

    @Override
    public void tick() {
        Level level = this.getWorld();
        if (level == null || this.strandId == null) return;
        ServerRopeStrand strand = this.getAttachedStrand();
        if (level.isClientSide) {
            this.refreshClientStrand(strand);
            return;
        }
        if (strand == null && this.owner && this.savedEnd != null) {
            strand = new ServerRopeStrand(this.strandId, new RopeAttachment(this.getPos()), new RopeAttachment(this.savedEnd), this.savedDropsItem);
            ServerLevelRopeManager.get(level).add(strand);
            strand.layOut(worldEnd(level, this.getPos()), worldEnd(level, this.savedEnd));
            // The reeled length is kept: as many segments as before, with the same first segment.
            if (this.savedPointCount >= 2) {
                while (strand.getPoints().size() < this.savedPointCount) strand.addPoint(strand.getPoints().getFirst());
                while (strand.getPoints().size() > this.savedPointCount) strand.removeFirstPoint();
                strand.updateFirstSegmentExtension(this.savedExtension);
            }
            this.savedEnd = null;
        }
        if (strand == null || !this.owner) return;
        // The rope breaks when the holder at its far end is gone.
        RopeAttachment end = strand.getAttachment(RopeAttachmentPoint.END);
        if (end != null && level.isLoaded(end.blockAttachment())) {
            RopeStrandHolderBehavior other = at(level, end.blockAttachment());
            if (other == null || !this.strandId.equals(other.strandId)) {
                this.destroyRope(null, null, strand.dropsItem());
                return;
            }
        }
        this.layStrand(strand);
        this.refreshClientStrand(strand);
    }

    private void refreshClientStrand(@Nullable ServerRopeStrand strand) {
        if (!this.ownsRope() || strand == null) return;
        if (this.clientStrand == null) this.clientStrand = new ClientRopeStrand();
        this.clientStrand.update(strand.getPoints());
    }

    /** The rope end of a holder, taken out of its sub-level into the world. */
    private static Vec3 worldEnd(Level level, BlockPos pos) {
        Vec3 local = level.getBlockEntity(pos) instanceof RopeStrandHolderBlockEntity holder
                ? holder.getAttachmentPoint(pos, level.getBlockState(pos)) : Vec3.atCenterOf(pos);
        return Sable.HELPER.projectOutOfSubLevel(level, local);
    }

    private void layStrand(ServerRopeStrand strand) {
        Level level = this.getWorld();
        RopeAttachment start = strand.getAttachment(RopeAttachmentPoint.START);
        RopeAttachment end = strand.getAttachment(RopeAttachmentPoint.END);
        if (level == null || start == null || end == null) return;
        strand.layStraight(worldEnd(level, start.blockAttachment()), worldEnd(level, end.blockAttachment()));
    }

    @Override
    public void write(CompoundTag nbt, HolderLookup.Provider registries, boolean clientPacket) {
        if (this.strandId == null) return;
        nbt.putUUID("RopeStrand", this.strandId);
        nbt.putBoolean("OwnsRope", this.owner);
        ServerRopeStrand strand = this.owner ? this.getAttachedStrand() : null;
        RopeAttachment end = strand == null ? null : strand.getAttachment(RopeAttachmentPoint.END);
        BlockPos endPos = end != null ? end.blockAttachment() : this.savedEnd;
        if (endPos != null) {
            nbt.put("RopeEnd", NbtUtils.writeBlockPos(endPos));
            nbt.putBoolean("RopeDropsItem", strand != null ? strand.dropsItem() : this.savedDropsItem);
            nbt.putInt("RopePoints", strand != null ? strand.getPoints().size() : this.savedPointCount);
            nbt.putDouble("RopeExtension", strand != null ? strand.getExtension() : this.savedExtension);
        }
    }

    @Override
    public void read(CompoundTag nbt, HolderLookup.Provider registries, boolean clientPacket) {
        this.strandId = nbt.hasUUID("RopeStrand") ? nbt.getUUID("RopeStrand") : null;
        this.owner = this.strandId != null && nbt.getBoolean("OwnsRope");
        this.savedEnd = this.owner && nbt.contains("RopeEnd") ? NbtUtils.readBlockPos(nbt, "RopeEnd").orElse(null) : null;
        this.savedDropsItem = nbt.getBoolean("RopeDropsItem");
        this.savedPointCount = nbt.getInt("RopePoints");
        this.savedExtension = nbt.getDouble("RopeExtension");
        // A holder loaded at a new position (moved into a sub-level) re-ties its end of a live strand there.
        ServerRopeStrand strand = this.getAttachedStrand();
        Level level = this.getWorld();
        if (strand != null && level != null && !level.isClientSide) {
            strand.setAttachment(this.owner ? RopeAttachmentPoint.START : RopeAttachmentPoint.END, new RopeAttachment(this.getPos()));
        }
    }
}

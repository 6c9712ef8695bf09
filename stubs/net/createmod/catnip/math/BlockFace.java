// Stand-in for catnip's BlockFace: a block position and one of its faces.
package net.createmod.catnip.math;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockFace {

    private final BlockPos pos;
    private final Direction face;

    public BlockFace(BlockPos pos, Direction face) {
        this.pos = pos;
        this.face = face;
    }

    public BlockPos getPos() {
        return pos;
    }

    public BlockPos getConnectedPos() {
        return pos.relative(face);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof BlockFace other && pos.equals(other.pos) && face == other.face;
    }

    @Override
    public int hashCode() {
        return Objects.hash(pos, face);
    }

    @Override
    public String toString() {
        return "BlockFace{" + pos + ", " + face + "}";
    }
}

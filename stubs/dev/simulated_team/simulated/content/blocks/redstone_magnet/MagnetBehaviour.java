// Stand-in for Simulated's MagnetBehaviour: keeps its block entity's position in a magnet map while loaded.
package dev.simulated_team.simulated.content.blocks.redstone_magnet;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class MagnetBehaviour<T extends SmartBlockEntity & SimMagnet> extends BlockEntityBehaviour {
    public static final BehaviourType<MagnetBehaviour<?>> TYPE = new BehaviourType<>("magnet");

    private final MagnetMap<T> map;
    private Level registeredLevel;
    private BlockPos registeredPos;

    public MagnetBehaviour(T be, MagnetMap<T> map) {
        super(be);
        this.map = map;
    }

    @Override
    public BehaviourType<?> getType() {
        return TYPE;
    }

    @Override
    public void initialize() {
        this.register();
    }

    @Override
    public void tick() {
        // Re-registers if the block entity was given a level or position after initialise.
        if (this.getWorld() != this.registeredLevel || !this.getPos().equals(this.registeredPos)) this.register();
    }

    private void register() {
        this.unregister();
        Level level = this.getWorld();
        if (level == null || level.isClientSide) return;
        this.registeredLevel = level;
        this.registeredPos = this.getPos().immutable();
        this.map.add(level, this.registeredPos);
    }

    private void unregister() {
        if (this.registeredLevel != null) this.map.remove(this.registeredLevel, this.registeredPos);
        this.registeredLevel = null;
        this.registeredPos = null;
    }

    @Override
    public void unload() {
        this.unregister();
    }

    @Override
    public void destroy() {
        this.unregister();
    }
}

// Stand-in for Sable's PhysicsPipelineBody: anything the pipeline can join with constraints (sub-levels and boxes).
package dev.ryanhcode.sable.api.physics;

public interface PhysicsPipelineBody {
    boolean isActive();
}

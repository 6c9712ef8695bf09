// Stand-in for Create's IMultiBlockEntityContainer: a block entity that is part of a multiblock with a controller.
package com.simibubi.create.foundation.blockEntity;

public interface IMultiBlockEntityContainer {
}

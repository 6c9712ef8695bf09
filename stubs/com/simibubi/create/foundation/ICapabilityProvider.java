// Stand-in for Create's ICapabilityProvider: a holder that hands out one capability object.
package com.simibubi.create.foundation;

import java.util.function.Supplier;

public interface ICapabilityProvider<T> {

    T getCapability();
}

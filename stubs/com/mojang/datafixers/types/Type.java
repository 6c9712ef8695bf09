// Stand-in for DataFixerUpper's Type: a data-fixer type marker (never used here, always null).
package com.mojang.datafixers.types;

public abstract class Type<A> {
}

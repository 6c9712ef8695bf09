// Stand-in for DataFixerUpper's MapCodec: a named field of a record codec (no serialization here).
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.Function;

public class MapCodec<A> {
    private final String name;

    public MapCodec(String name) { this.name = name; }

    public String name() { return name; }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) { return new RecordCodecBuilder<>(this, getter); }
}

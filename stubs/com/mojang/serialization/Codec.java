// Stand-in for DataFixerUpper's Codec: a plain marker the mod builds its codecs from (no serialization here).
package com.mojang.serialization;

import java.util.List;
import java.util.function.Function;

public interface Codec<A> {
    Codec<Boolean> BOOL = new Codec<>() {};
    Codec<Integer> INT = new Codec<>() {};
    Codec<String> STRING = new Codec<>() {};

    default MapCodec<A> fieldOf(String name) { return new MapCodec<>(name); }

    /**
     * Ignores both functions, which DataFixerUpper's xmap applies on encode and decode.
     */
    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) { return new Codec<>() {}; }

    default Codec<List<A>> listOf() { return new Codec<>() {}; }
}

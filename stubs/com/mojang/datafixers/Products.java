// Stand-in for DataFixerUpper's Products: the grouped fields of a record codec.
package com.mojang.datafixers;

import com.mojang.datafixers.util.Function4;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.BiFunction;
import java.util.function.Function;

public interface Products {
    record P1<O, T1>(RecordCodecBuilder<O, T1> t1) {
        /**
         * Ignores the instance and factory and returns a bare named codec; DataFixerUpper applies
         * the factory to the decoded fields.
         */
        public MapCodec<O> apply(RecordCodecBuilder.Instance<O> instance, Function<T1, O> factory) { return new MapCodec<>("record"); }
    }

    record P2<O, T1, T2>(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2) {
        public MapCodec<O> apply(RecordCodecBuilder.Instance<O> instance, BiFunction<T1, T2, O> factory) { return new MapCodec<>("record"); }
    }

    record P4<O, T1, T2, T3, T4>(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3,
            RecordCodecBuilder<O, T4> t4) {
        public MapCodec<O> apply(RecordCodecBuilder.Instance<O> instance, Function4<T1, T2, T3, T4, O> factory) { return new MapCodec<>("record"); }
    }
}

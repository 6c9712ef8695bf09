// Stand-in for catnip's Couple: a pair of two values of one type, picked by a boolean (true = first).
package net.createmod.catnip.data;

import java.util.function.Supplier;

public class Couple<T> extends Pair<T, T> {

    protected Couple(T first, T second) {
        super(first, second);
    }

    public static <T> Couple<T> create(T first, T second) {
        return new Couple<>(first, second);
    }

    public static <T> Couple<T> create(Supplier<T> factory) {
        return new Couple<>(factory.get(), factory.get());
    }

    public T get(boolean first) {
        return first ? getFirst() : getSecond();
    }

    public void set(boolean first, T value) {
        if (first) setFirst(value);
        else setSecond(value);
    }
}

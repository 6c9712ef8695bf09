// Stand-in for Minecraft's ProfilerFiller: a do-nothing profiler.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    ProfilerFiller EMPTY = new ProfilerFiller() {};

    default void pop() {}
}

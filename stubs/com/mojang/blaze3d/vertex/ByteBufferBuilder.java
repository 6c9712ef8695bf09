// Stand-in for Mojang's ByteBufferBuilder: the memory a BufferBuilder writes into (only its size is kept).
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder implements AutoCloseable {
    private final int capacity;

    public ByteBufferBuilder(int capacity) {
        this.capacity = capacity;
    }

    /**
     * Frees nothing; Minecraft's version releases native memory.
     */
    @Override
    public void close() {
    }
}

package com.Mellador.bit.connect;

import java.nio.ByteBuffer;

/**
 * One binary frame for the send thread.
 */
public class ByteCommand {
    private final byte[] command;

    public ByteCommand(byte[] command) {
        this.command = command;
    }

    /**
     * A new buffer at position 0 on each call, because the writer reads it to the end.
     */
    public ByteBuffer getCommandByteBuffer() {
        return ByteBuffer.wrap(command);
    }
}

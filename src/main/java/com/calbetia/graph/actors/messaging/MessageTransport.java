/*
 * Collects bytes written by a Thrift protocol and turns them into a NATS message framed with a
 * 4-byte big-endian length prefix, the framing the Decoder's framed transport reads.
 */
package com.calbetia.graph.actors.messaging;

import io.nats.client.Message;

import org.apache.thrift.transport.TMemoryBuffer;

public class MessageTransport extends TMemoryBuffer {

    public MessageTransport() {
        // Initial buffer capacity
        super(1000000);
    }

    Message getMessage(String to, String fro) {
        int olength = this.length();
        byte[] data = new byte[olength + 4];
        // Only the first length() bytes of the backing array are copied, placed after the four
        // bytes reserved for the prefix.
        System.arraycopy(this.getArray(), 0, data, 4, olength);
        this.encodeFrameSize(olength, data);
        return new Message(to, fro, data);
    }

    /**
     * Writes the most significant byte first; example: a 300-byte frame is written as 0, 0, 1, 44.
     */
    void encodeFrameSize(int frameSize, byte[] buf) {
        buf[0] = (byte) (0xff & (frameSize >> 24));
        buf[1] = (byte) (0xff & (frameSize >> 16));
        buf[2] = (byte) (0xff & (frameSize >> 8));
        buf[3] = (byte) (0xff & frameSize);
    }

}

// Stand-in for the frugal runtime's header codec (outside code that no registry serves).
package com.calbetia.frugal.internal;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.TException;
import org.apache.thrift.transport.TTransport;

/**
 * The header block before every Thrift message: version byte 0, the 4-byte big-endian length of
 * the rest, then per header a 4-byte length and the UTF-8 name, a 4-byte length and the UTF-8 value.
 */
public class Headers {
    static final byte VERSION = 0;

    public static byte[] encode(Map<String, String> headers) {
        ByteArrayOutputStream pairs = new ByteArrayOutputStream();
        headers.forEach((name, value) -> {
            writeString(pairs, name);
            writeString(pairs, value);
        });
        ByteBuffer block = ByteBuffer.allocate(5 + pairs.size());
        block.put(VERSION).putInt(pairs.size()).put(pairs.toByteArray());
        return block.array();
    }

    /** Reads one header block through the transport. */
    public static Map<String, String> read(TTransport transport) throws TException {
        byte[] prefix = new byte[5];
        transport.readAll(prefix, 0, 5);
        if (prefix[0] != VERSION) {
            throw new TException("Unsupported frugal header version " + prefix[0]);
        }
        byte[] rest = new byte[ByteBuffer.wrap(prefix, 1, 4).getInt()];
        transport.readAll(rest, 0, rest.length);
        ByteBuffer in = ByteBuffer.wrap(rest);
        Map<String, String> headers = new HashMap<>();
        while (in.hasRemaining()) {
            headers.put(readString(in), readString(in));
        }
        return headers;
    }

    private static void writeString(ByteArrayOutputStream out, String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        out.write(ByteBuffer.allocate(4).putInt(bytes.length).array(), 0, 4);
        out.write(bytes, 0, bytes.length);
    }

    private static String readString(ByteBuffer in) {
        byte[] bytes = new byte[in.getInt()];
        in.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}

package eu.elnerex.mapi.opi.nl.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * OPI framing: each message is preceded by its length in bytes, as a 4-byte big-endian integer
 * that does not count itself.
 */
public class OpiLengthCoder implements Coder {

    @Override
    public byte[] encodeMessage(byte[] message) {
        return ByteBuffer.allocate(4 + message.length).putInt(message.length).put(message).array();
    }

    @Override
    public byte[] decodeMessage(InputStream inputStream) throws IOException {
        DataInputStream input = new DataInputStream(inputStream);
        byte[] message = new byte[input.readInt()];
        input.readFully(message);
        return message;
    }
}

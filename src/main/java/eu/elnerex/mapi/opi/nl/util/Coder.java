package eu.elnerex.mapi.opi.nl.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Frames OPI messages on a TCP stream.
 */
public interface Coder {

    byte[] encodeMessage(byte[] message);

    /** Reads exactly one message; throws EOFException when the stream ends first. */
    byte[] decodeMessage(InputStream inputStream) throws IOException;
}

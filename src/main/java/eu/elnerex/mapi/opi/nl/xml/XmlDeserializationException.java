package eu.elnerex.mapi.opi.nl.xml;

/**
 * A message from the terminal that could not be read as XML.
 */
public class XmlDeserializationException extends RuntimeException {

    public XmlDeserializationException(String message, Throwable cause) {
        super(message, cause);
    }
}

/*
 * Converts objects to and from XML text with the Simple XML framework, using one Persister
 * configured with AnnotationStrategy and an explicit UTF-8 prolog. Serialisation writes into an
 * in-memory buffer and decodes it as UTF-8, and any failure there becomes a RuntimeException.
 * Deserialisation reads leniently and wraps any failure in XmlDeserializationException.
 */
package eu.elnerex.mapi.opi.nl.xml;

import hidden.org.simpleframework.xml.convert.AnnotationStrategy;
import hidden.org.simpleframework.xml.core.Persister;
import hidden.org.simpleframework.xml.strategy.Strategy;
import hidden.org.simpleframework.xml.stream.Format;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

public class SimpleXmlMapper {

    private final Strategy strategy = new AnnotationStrategy();
    /**
     * The Format string is written as the XML declaration at the top of every output document.
     */
    private final Persister persister = new Persister(strategy, new Format("<?xml version='1.0' encoding='UTF-8'?>"));

    private static SimpleXmlMapper instance;

    /**
     * Creates the shared mapper on the first call and returns the same object on every later call.
     */
    public static SimpleXmlMapper instance() {
        if (instance == null) {
            instance = new SimpleXmlMapper();
        }
        return instance;
    }


    public SimpleXmlMapper() {
        // These are JVM-wide system properties, so each construction sets them again, and they
        // apply to any other StAX factory lookups in the process.
        System.setProperty("hidden.javax.xml.stream.XMLInputFactory", "hidden.com.ctc.wstx.stax.WstxInputFactory");
        System.setProperty("hidden.javax.xml.stream.XMLOutputFactory", "hidden.com.ctc.wstx.stax.WstxOutputFactory");
        System.setProperty("hidden.javax.xml.stream.XMLEventFactory", "hidden.com.ctc.wstx.stax.WstxEventFactory");
    }

    public String convertToString(final Object object) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            persister.write(object, out);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        try {
            return new String(out.toByteArray(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public <T> T convertToInstance(String xml, Class<T> type) {
        try {
            // strict=false: elements and attributes not mapped by the transfer objects are ignored
            return persister.read(type, xml, false);
        } catch (Exception e) {
            throw new XmlDeserializationException("Failed to deserialize XML message from terminal", e);
        }
    }

}

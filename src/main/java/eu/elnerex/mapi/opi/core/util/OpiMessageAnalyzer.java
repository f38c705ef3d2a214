package eu.elnerex.mapi.opi.core.util;

import eu.elnerex.mapi.opi.nl.xml.XmlDeserializationException;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.Optional;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads what routing needs from a raw OPI message: its kind, RequestID and RequestType, without
 * mapping the whole message. Safe to share between threads: parsing is serialised.
 */
public class OpiMessageAnalyzer {

    private final DocumentBuilder documentBuilder;

    public OpiMessageAnalyzer() {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            documentBuilder = factory.newDocumentBuilder();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean isDeviceRequest(String xml) {
        return "DeviceRequest".equals(root(xml).getLocalName());
    }

    /**
     * Requests and responses of a service conversation (card-service and service messages) go over
     * channel 0; only device messages go over channel 1.
     */
    public boolean isCardServiceMessage(String xml) {
        return !root(xml).getLocalName().startsWith("Device");
    }

    public Optional<String> extractRequestId(String xml) {
        return attribute(root(xml), "RequestID");
    }

    public Optional<String> extractRequestType(String xml) {
        try {
            return attribute(root(xml), "RequestType");
        } catch (XmlDeserializationException e) {
            return Optional.empty();
        }
    }

    /** The raw content of the Output element, as the terminal sent it; null without one. */
    public String retrieveEJournalXml(String deviceRequestText) {
        int output = deviceRequestText.indexOf("<Output");
        int end = deviceRequestText.lastIndexOf("</Output>");
        if (output < 0 || end < 0) {
            return null;
        }
        return deviceRequestText.substring(deviceRequestText.indexOf('>', output) + 1, end).trim();
    }

    private static Optional<String> attribute(Element element, String name) {
        return element.hasAttribute(name) ? Optional.of(element.getAttribute(name)) : Optional.empty();
    }

    private synchronized Element root(String xml) {
        try {
            documentBuilder.reset();
            return documentBuilder.parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (Exception e) {
            throw new XmlDeserializationException("Not a well-formed OPI message", e);
        }
    }
}

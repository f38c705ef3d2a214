/*
 * Part of the stand-in payment terminal (a test double, not a terminal): minimal XML reading and
 * writing for the OPI messages it exchanges.
 */
package eu.elnerex.mapi.stubs;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/** A parsed message (read side) or a message under construction (write side). */
final class Xml {

    static final String IXRETAIL = "http://www.nrf-arts.org/IXRetail/namespace";

    private final String name;
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final List<Xml> children = new ArrayList<>();
    private String text;

    Xml(String name) {
        this.name = name;
    }

    static Xml parse(String xml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return of(factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement());
        } catch (Exception e) {
            throw new IllegalArgumentException("Not XML: " + xml, e);
        }
    }

    private static Xml of(Element element) {
        Xml xml = new Xml(element.getLocalName() != null ? element.getLocalName() : element.getTagName());
        for (int i = 0; i < element.getAttributes().getLength(); i++) {
            Node attribute = element.getAttributes().item(i);
            xml.attributes.put(attribute.getNodeName(), attribute.getNodeValue());
        }
        NodeList nodes = element.getChildNodes();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element child) {
                xml.children.add(of(child));
            } else if (nodes.item(i).getNodeType() == Node.TEXT_NODE) {
                text.append(nodes.item(i).getNodeValue());
            }
        }
        xml.text = text.toString().trim();
        return xml;
    }

    String name() {
        return name;
    }

    String attr(String attribute) {
        return attributes.get(attribute);
    }

    String text() {
        return text;
    }

    /** The first child of that name, or null. */
    Xml child(String childName) {
        return children.stream().filter(c -> c.name.equals(childName)).findFirst().orElse(null);
    }

    List<Xml> children(String childName) {
        return children.stream().filter(c -> c.name.equals(childName)).toList();
    }

    /** The attribute of the named child, or null when either is missing. */
    String attr(String childName, String attribute) {
        Xml child = child(childName);
        return child == null ? null : child.attr(attribute);
    }

    Xml set(String attribute, Object value) {
        if (value != null) {
            attributes.put(attribute, String.valueOf(value));
        }
        return this;
    }

    Xml add(Xml child) {
        children.add(child);
        return this;
    }

    /** Adds the children of another message. */
    Xml addAll(Xml other) {
        children.addAll(other.children);
        return this;
    }

    Xml text(Object value) {
        text = String.valueOf(value);
        return this;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("<").append(name);
        attributes.forEach((k, v) -> out.append(' ').append(k).append("=\"").append(escape(v)).append('"'));
        if (children.isEmpty() && text == null) {
            return out.append("/>").toString();
        }
        out.append('>');
        if (text != null) {
            out.append(escape(text));
        }
        children.forEach(out::append);
        return out.append("</").append(name).append('>').toString();
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}

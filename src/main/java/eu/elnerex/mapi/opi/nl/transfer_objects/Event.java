/*
 * Pairs an optional EventType attribute with optional EventData holding private data; the type is
 * bound to the nested enum, whose only constant is WindowResponse.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import hidden.jakarta.xml.bind.annotation.XmlAttribute;
import hidden.jakarta.xml.bind.annotation.XmlElement;
import hidden.org.simpleframework.xml.Attribute;
import hidden.org.simpleframework.xml.Element;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@NoArgsConstructor
@Getter
@Accessors(fluent = true)
@AllArgsConstructor
public class Event {

    @XmlAttribute
    @Attribute(name = "EventType", required = false)
    private EventType type;

    @XmlElement
    @Element(name = "EventData", required = false)
    private EventData eventData;

    /**
     * An EventType attribute other than WindowResponse has no constant to bind to.
     */
    enum EventType {
        WindowResponse
    }
}

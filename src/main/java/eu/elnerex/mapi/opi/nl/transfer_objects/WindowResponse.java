/*
 * Carries the answer to a window request: its Name and Result attributes and its ButtonPressed and
 * BottomLineButtonPressed elements, mapped for both JAXB and Simple XML, with each optional for
 * Simple XML. Lombok supplies a builder, both constructors and fluent getters such as name(), but
 * no setters.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import hidden.jakarta.xml.bind.annotation.XmlAttribute;
import hidden.jakarta.xml.bind.annotation.XmlElement;
import hidden.org.simpleframework.xml.Attribute;
import hidden.org.simpleframework.xml.Element;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@AllArgsConstructor
@NoArgsConstructor
@Builder
@Getter
@Accessors(fluent = true)
public class WindowResponse {

    @XmlAttribute
    @Attribute(name = "Name", required = false)
    private String name;

    @XmlAttribute
    @Attribute(name = "Result", required = false)
    private String result;

    @XmlElement
    @Element(name = "ButtonPressed", required = false)
    private ButtonPressed buttonPressed;

    @XmlElement
    @Element(name = "BottomLineButtonPressed", required = false)
    private ButtonPressed bottomLineButtonPressed;
}

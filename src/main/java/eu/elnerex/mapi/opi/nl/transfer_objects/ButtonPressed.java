/*
 * Reads which button was pressed from the Name attribute; the value is set only by
 * deserialization.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import hidden.jakarta.xml.bind.annotation.XmlAttribute;
import hidden.org.simpleframework.xml.Attribute;

import lombok.Getter;
import lombok.experimental.Accessors;

@Accessors(fluent = true)
@Getter
public class ButtonPressed {
    @XmlAttribute
    @Attribute(name = "Name", required = false)
    private String name;
}

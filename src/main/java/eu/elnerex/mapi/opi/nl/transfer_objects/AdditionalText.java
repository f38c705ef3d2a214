/*
 * Maps an element whose text is the message and whose optional Type attribute classifies it; it is
 * built only through the all-args constructor.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import hidden.jakarta.xml.bind.annotation.XmlAttribute;
import hidden.jakarta.xml.bind.annotation.XmlValue;
import hidden.org.simpleframework.xml.Attribute;
import hidden.org.simpleframework.xml.Text;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class AdditionalText {

    /**
     * The constructor takes its arguments in field order: text first, then type.
     */
    @XmlValue
    @Text(required = false)
    private String text;
    @XmlAttribute
    @Attribute(name = "Type", required = false)
    private String type;
}

/*
 * Maps a card circuit element whose text is the circuit and whose optional DisplayName and Module
 * attributes describe it. Values are only read through fluent getters.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import hidden.jakarta.xml.bind.annotation.XmlAttribute;
import hidden.jakarta.xml.bind.annotation.XmlValue;
import hidden.org.simpleframework.xml.Attribute;
import hidden.org.simpleframework.xml.Text;

import lombok.Getter;
import lombok.experimental.Accessors;

@Accessors(fluent = true)
@Getter
public class CardCircuit {

    @XmlAttribute
    @Attribute(name = "DisplayName", required = false)
    private String displayName;
    @XmlAttribute
    @Attribute(name = "Module", required = false)
    private String module;
    /**
     * Element body, so this element cannot also hold child elements.
     */
    @XmlValue
    @Text(required = false)
    private String cardCircuit;
}

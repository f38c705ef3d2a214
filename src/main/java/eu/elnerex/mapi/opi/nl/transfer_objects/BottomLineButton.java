/*
 * Carries a button's name and key-beep setting as optional attributes and its label as element
 * text, with annotations for both JAXB and Simple XML.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import eu.elnerex.mapi.core.api.request.type.Button;
import eu.elnerex.mapi.core.api.request.type.KeyBeep;

import hidden.jakarta.xml.bind.annotation.XmlAttribute;
import hidden.jakarta.xml.bind.annotation.XmlValue;
import hidden.org.simpleframework.xml.Attribute;
import hidden.org.simpleframework.xml.Text;

/**
 * The button on the bottom line of a window, copied from the core button.
 */
public class BottomLineButton {

    @XmlAttribute
    @Attribute(name = "Name", required = false)
    private String name;
    @XmlAttribute
    @Attribute(name = "KeyBeep", required = false)
    private KeyBeep keyBeep;
    @XmlValue
    @Text(required = false)
    private String value;

    /**
     * The XML libraries use this no-argument constructor to create an instance when reading.
     */
    private BottomLineButton() {
    }

    public BottomLineButton(Button button) {
        this.name = button.name();
        this.keyBeep = button.keyBeep();
        this.value = button.value();
    }
}

/*
 * Maps one button to an element with Name and KeyBeep attributes and the button value as text.
 * Instances are created only by copying a core API button.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import eu.elnerex.mapi.core.api.request.type.KeyBeep;

import hidden.jakarta.xml.bind.annotation.XmlAttribute;
import hidden.jakarta.xml.bind.annotation.XmlValue;
import hidden.org.simpleframework.xml.Attribute;
import hidden.org.simpleframework.xml.Text;

public class Button {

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
     * The parameter type is fully qualified because it shares the simple name Button with this
     * class; all three fields are copied from its accessors.
     */
    public Button(eu.elnerex.mapi.core.api.request.type.Button button) {
        this.name = button.name();
        this.keyBeep = button.keyBeep();
        this.value = button.value();
    }

}

/*
 * Carries a Command element: optional length and timeout attributes, an UnpredictableNumber
 * attribute, and the command itself as the element's text. Instances come from the builder through
 * the private all-arguments constructor, or from the XML binding through the private no-argument
 * constructor; the getters only read.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import hidden.jakarta.xml.bind.annotation.XmlAttribute;
import hidden.jakarta.xml.bind.annotation.XmlValue;
import hidden.org.simpleframework.xml.Attribute;
import hidden.org.simpleframework.xml.Text;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

@AllArgsConstructor(access = AccessLevel.PRIVATE)
@lombok.Builder
public class Command {

    /**
     * Integer rather than int, so an absent attribute reads back as null instead of zero.
     */
    @XmlAttribute
    @Attribute(name = "MinLength", required = false)
    private Integer minLength;

    @XmlAttribute
    @Attribute(name = "MaxLength", required = false)
    private Integer maxLength;

    @XmlAttribute
    @Attribute(name = "TimeOut", required = false)
    private Integer timeOut;

    @XmlAttribute
    @Attribute(name = "UnpredictableNumber", required = false)
    private String unpredictableNumber;

    @XmlValue
    @Text(required = false)
    private String command;

    private Command() {}

    public Integer minLength() {
        return minLength;
    }

    public Integer maxLength() {
        return maxLength;
    }

    public Integer timeOut() {
        return timeOut;
    }

    /**
     * Returns the UnpredictableNumber attribute, or null when it was not sent.
     */
    public String unpredicatableNumber() {
        return unpredictableNumber;
    }

    public String command() {
        return command;
    }

}

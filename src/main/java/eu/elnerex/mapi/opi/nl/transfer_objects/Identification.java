/*
 * Holds a device identification as element text with optional Hardware and SerialNumber
 * attributes. Instances come from the no-argument constructor, which the XML binding uses, or from
 * the nested Builder, which writes the private fields of one instance directly. Fluent getters
 * read them.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import hidden.jakarta.xml.bind.annotation.XmlAttribute;
import hidden.jakarta.xml.bind.annotation.XmlValue;
import hidden.org.simpleframework.xml.Attribute;
import hidden.org.simpleframework.xml.Text;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent = true)
@NoArgsConstructor
public class Identification {

    @XmlAttribute
    @Attribute(name = "Hardware", required = false)
    private String hardware;

    @XmlAttribute
    @Attribute(name = "SerialNumber", required = false)
    private String serialNumber;

    @XmlValue
    @Text(required = false)
    private String identification;

    public static class Builder {

        /**
         * Each Builder owns exactly one instance from its creation, and the setters change that
         * instance in place.
         */
        private Identification underConstruction = new Identification();

        public Builder hardware(String hardware) {
            underConstruction.hardware = hardware;
            return this;
        }

        public Builder serialNumber(String serialNumber) {
            underConstruction.serialNumber = serialNumber;
            return this;
        }

        public Builder value(String identification) {
            underConstruction.identification = identification;
            return this;
        }

        // The builder is single-use: it hands out its instance and drops the reference.
        public Identification build() {
            // Once built, a setter call on the same Builder throws NullPointerException and a
            // second build returns null.
            Identification value = underConstruction;
            underConstruction = null;
            return value;
        }
    }
}

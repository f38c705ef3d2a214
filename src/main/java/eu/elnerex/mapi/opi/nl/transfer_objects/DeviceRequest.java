/*
 * Models an incoming DeviceRequest message whose optional Output and Input elements sit beside the
 * fields of AbstractMessage. hasCustomerDisplayOutput tells whether the Output carries text to
 * show.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import hidden.jakarta.xml.bind.annotation.XmlElement;
import hidden.jakarta.xml.bind.annotation.XmlRootElement;
import hidden.org.simpleframework.xml.Element;
import hidden.org.simpleframework.xml.Root;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;
import lombok.experimental.SuperBuilder;

@XmlRootElement
@Root(name = "DeviceRequest")
@SuperBuilder
@NoArgsConstructor
@Getter
@Accessors(fluent = true)
@AllArgsConstructor
public class DeviceRequest extends AbstractMessage {

    @XmlElement
    @Element(name = "Output", required = false)
    private Output output;

    @XmlElement
    @Element(name = "Input", required = false)
    private Input input;

    /**
     * True only when Output is present and has a main or sub text: an Output with just subText set
     * gives true, and no Output gives false.
     */
    public boolean hasCustomerDisplayOutput() {
        if (output != null) {
            return this.output.mainText() != null || this.output.subText() != null;
        } else {
            return false;
        }
    }

}

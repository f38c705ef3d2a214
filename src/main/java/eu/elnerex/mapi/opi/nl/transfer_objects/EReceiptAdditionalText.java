/*
 * Describes additional e-receipt text: an optional device target, type and processing step, plus a
 * list of Text entries. It is built with the Lombok builder and read with fluent getters.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import hidden.jakarta.xml.bind.annotation.XmlElement;
import hidden.org.simpleframework.xml.Element;
import hidden.org.simpleframework.xml.ElementList;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent = true)
@Builder
public class EReceiptAdditionalText {

    @XmlElement
    @Element(name = "DeviceTarget", required = false)
    private EReceiptDeviceTarget deviceTarget;

    @XmlElement
    @Element(name = "Type", required = false)
    private String type;

    @XmlElement
    @Element(name = "ProcessingStep", required = false)
    private String processingStep;

    /**
     * inline = true writes each AdditionalText as its own Text element directly under this one,
     * with no wrapping list element.
     */
    @XmlElement
    @ElementList(inline = true, required = false, entry = "Text")
    private List<AdditionalText> text;

}

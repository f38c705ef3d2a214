/*
 * Holds one receipt text and the device it targets, created through the Lombok builder and read
 * with fluent getters such as text(); both fields map to optional XML elements.
 */
package eu.elnerex.mapi.core.api.response.result.privateData;

import hidden.jakarta.xml.bind.annotation.XmlElement;
import hidden.org.simpleframework.xml.Element;

import lombok.Builder;
import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * A Model Object representing an additional receipt text
 */
@Getter
@Builder
@Accessors(fluent = true)
public class AdditionalReceiptText {

    /**
     * Kept as a raw string, not an enum; a missing DeviceTarget element leaves it null.
     */
    @XmlElement
    @Element(name = "DeviceTarget", required = false)
    private String deviceTarget;

    @XmlElement
    @Element(required = false, name = "Text")
    private String text;
}

package eu.elnerex.mapi.opi.nl.transfer_objects;

import hidden.jakarta.xml.bind.annotation.XmlElement;
import hidden.jakarta.xml.bind.annotation.XmlValue;
import hidden.org.simpleframework.xml.Element;
import hidden.org.simpleframework.xml.Text;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * The barcode number is the element's text. Type is a child element, not an attribute.
 */
@Accessors(fluent = true)
@Getter
@AllArgsConstructor
@NoArgsConstructor
public class BarCode {

    @XmlElement
    @Element(name = "Type", required = false)
    private String barcodeType;
    @XmlValue
    @Text(required = false)
    private String barcodeNr;

}

package eu.elnerex.mapi.opi.nl.transfer_objects;

import hidden.jakarta.xml.bind.annotation.XmlAttribute;
import hidden.jakarta.xml.bind.annotation.XmlValue;
import hidden.org.simpleframework.xml.Attribute;
import hidden.org.simpleframework.xml.Text;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * The barcode number is the element's text and Type is an attribute, as an element with text
 * holds no child elements.
 */
@Accessors(fluent = true)
@Getter
@AllArgsConstructor
@NoArgsConstructor
public class BarCode {

    @XmlAttribute(name = "Type")
    @Attribute(name = "Type", required = false)
    private String barcodeType;
    @XmlValue
    @Text(required = false)
    private String barcodeNr;

}

/*
 * Describes a barcode as child elements (bitmap, type and number), unlike BarCode, which puts the
 * number in the text and the type in an attribute.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import hidden.jakarta.xml.bind.annotation.XmlElement;
import hidden.org.simpleframework.xml.Element;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Accessors(fluent = true)
@Getter
@AllArgsConstructor
@NoArgsConstructor
public class BarcodeBitmap {

    /**
     * Nested element whose own text holds the image data and whose attribute holds its hash.
     */
    @XmlElement
    @Element(name = "BitmapData", required = false)
    private BitmapData bitmapData;
    @XmlElement
    @Element(name = "BarcodeType", required = false)
    private String barcodeType;
    @XmlElement
    @Element(name = "BarcodeNr", required = false)
    private String barcodeNr;

}

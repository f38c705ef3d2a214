/*
 * Simple XML mapping of one output block in a terminal message. Device target, result and language
 * code are attributes, TextLine elements are written directly inside the block, and the QR code
 * and receipt expiry are optional elements. Fluent getters such as textLines() give read access.
 */
package eu.elnerex.mapi.opi.de.payment;

import eu.elnerex.mapi.core.api.response.result.DeviceTarget;

import hidden.org.simpleframework.xml.Attribute;
import hidden.org.simpleframework.xml.Element;
import hidden.org.simpleframework.xml.ElementList;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent = true)
@AllArgsConstructor
@NoArgsConstructor
public class Output {
    @Attribute(name = "OutDeviceTarget", required = false)
    private DeviceTarget deviceTarget;

    @Attribute(name = "OutResult", required = false)
    private String result;

    @Attribute(name = "LanguageCode", required = false)
    private String languageCode;

    /**
     * Starts as an empty list with the no-args constructor; inline means each TextLine sits
     * directly under the output element with no wrapper.
     */
    @ElementList(inline = true, required = false, entry = "TextLine")
    private List<String> textLines = new ArrayList<>();

    @Element(name = "QRCode", required = false)
    private String qrCode;

    @Element(name = "DigitalReceiptURLExpirationDate", required = false)
    private String digitalReceiptUrlExpirationDate;

    /**
     * Shows only the text lines and device target; all other fields are left out of the string.
     */
    @Override
    public String toString() {
        return "Output{" +
                "textLines=" + textLines +
                ", deviceTarget='" + deviceTarget + '\'' +
                '}';
    }
}

/*
 * Describes one output job: the device to print or show on, receipt copies, ticket type, result
 * and language, plus text lines, main and sub text, an e-receipt link, a logo and a barcode.
 * Enum-like attributes are stored as their XML text and converted back in the getters, while the
 * customized OutputBuilder takes typed values and writes that text. Both Simple XML and JAXB
 * annotations map each field, so either binder can read and write the same structure.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import eu.elnerex.mapi.opi.core.DisplayText;
import eu.elnerex.mapi.opi.core.MainText;
import eu.elnerex.mapi.opi.core.util.UsefulMethods;

import hidden.jakarta.xml.bind.annotation.XmlAttribute;
import hidden.jakarta.xml.bind.annotation.XmlElement;
import hidden.org.simpleframework.xml.Attribute;
import hidden.org.simpleframework.xml.Element;
import hidden.org.simpleframework.xml.ElementList;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;

@Builder
@AllArgsConstructor
public class Output {

    /**
     * Gives the XML binders an empty instance whose fields they fill.
     */
    private Output() {
    }

    private Output(String outDeviceTarget,
                   String receiptCopies,
                   String ticketType,
                   String outResult,
                   String languageCode,
                   List<TextLine> textLines,
                   MainText mainText,
                   DisplayText subText,
                   EReceipt eReceipt) {
        this.outDeviceTarget = outDeviceTarget;
        this.receiptCopies = receiptCopies;
        this.ticketType = ticketType;
        this.outResult = outResult;
        this.languageCode = languageCode;
        this.textLines = textLines;
        this.mainText = mainText;
        this.subText = subText;
        this.eReceipt = eReceipt;
    }

    @Attribute(name = "OutDeviceTarget", required = false)
    @XmlAttribute
    private String outDeviceTarget;

    @Attribute(name = "ReceiptCopies", required = false)
    @XmlAttribute
    private String receiptCopies;

    @Attribute(name = "TicketType", required = false)
    @XmlAttribute
    private String ticketType;

    @Attribute(name = "OutResult", required = false)
    @XmlAttribute
    private String outResult;

    @Attribute(name = "LanguageCode", required = false)
    @XmlAttribute
    private String languageCode;

    /**
     * For Simple XML each list entry is written inline as its own TextLine element, with no
     * wrapping element.
     */
    @ElementList(inline = true, required = false, entry = "TextLine")
    @XmlElement
    private List<TextLine> textLines;

    @Element(name = "MainText", required = false)
    @XmlElement
    private MainText mainText;

    @Element(name = "SubText", required = false)
    @XmlElement
    private DisplayText subText;

    @Element(name = "E-ReceiptUrl", required = false)
    @XmlElement
    private EReceipt eReceipt;

    @Element(name = "Logo", required = false)
    @XmlElement
    private String logo;

    @Element(name = "LogoBitmap", required = false)
    @XmlElement
    private LogoBitmap logoBitmap;

    @Element(name = "BarcodeBitmap", required = false)
    @XmlElement
    private BarcodeBitmap barcodeBitmap;

    @Element(name = "BarCode", required = false)
    @XmlElement
    private BarCode barCode;

    /**
     * Throws NoSuchElementException when the attribute is missing or holds text that
     * OutDeviceTargetType does not list, because findByValue then returns empty.
     */
    public OutDeviceTargetType outDeviceTarget() {
        return OutDeviceTargetType.findByValue(outDeviceTarget).get();
    }

    /**
     * Returns -1 as a marker when UsefulMethods.notAnEmptyString rejects the stored text;
     * otherwise parses it, so "2" gives 2 and non-numeric text throws NumberFormatException.
     */
    public int receiptCopies() {
        return UsefulMethods.notAnEmptyString(receiptCopies)
                ? Integer.parseInt(receiptCopies)
                : -1;
    }

    /**
     * An absent attribute falls back to CUSTOMER_RECEIPT, matching the builder, which never writes
     * that type.
     */
    public TicketType ticketType() {
        return TicketType.findByValue(ticketType).orElse(TicketType.CUSTOMER_RECEIPT);
    }

    public OutResultType outResult() {
        return OutResultType.findByValue(outResult).get();
    }

    public String languageCode() {
        return languageCode;
    }

    /**
     * Hands out the list through UsefulMethods.unmodifiableList rather than returning the field
     * itself.
     */
    public List<TextLine> textLines() {
        return UsefulMethods.unmodifiableList(textLines);
    }

    public MainText mainText() {
        return mainText;
    }

    public DisplayText subText() {
        return subText;
    }

    public EReceipt eReceipt() {
        return eReceipt;
    }

    public LogoBitmap logoBitmap() {
        return logoBitmap;
    }

    public BarcodeBitmap barcodeBitmap() {
        return barcodeBitmap;
    }

    public BarCode barCode() {
        return barCode;
    }

    public static class OutputBuilder {

        /**
         * Stores the enum's wire text, for example "CashierDisplay" for CASHIER_DISPLAY; a null
         * argument throws NullPointerException.
         */
        public OutputBuilder outDeviceTarget(OutDeviceTargetType outDeviceTarget) {
            this.outDeviceTarget = outDeviceTarget.value();
            return this;
        }

        /**
         * Keeps the count as decimal text, so 3 becomes "3" and reads back as 3 through
         * receiptCopies().
         */
        public OutputBuilder receiptCopies(int receiptCopies) {
            this.receiptCopies = String.valueOf(receiptCopies);
            return this;
        }

        /**
         * A null argument passes the check below and then throws NullPointerException on value().
         */
        public OutputBuilder ticketType(TicketType ticketType) {
            // The customer receipt is the default and is left out of the message
            if (ticketType != TicketType.CUSTOMER_RECEIPT) {
                this.ticketType = ticketType.value();
            }
            return this;
        }

        public OutputBuilder outResult(OutResultType outResult) {
            this.outResult = outResult.value();
            return this;
        }

        /**
         * Replaces any earlier lines with a new list, wrapping each string in a TextLine in array
         * order; a null array throws NullPointerException.
         */
        public OutputBuilder textLines(String[] textLines) {
            this.textLines = new ArrayList<>();
            for (String line : textLines) {
                this.textLines.add(new TextLine(line));
            }
            return this;
        }
    }
}

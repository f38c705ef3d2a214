/*
 * Holds the point-of-sale block of an XML message, with both JAXB and Simple XML annotations so
 * either binding can read or write it; plain values become child elements, and flags and codes
 * become attributes. Construction stamps the current time as text and marks the printer, the
 * journal printer and the e-journal as available. Lombok generates fluent getters and chaining
 * setters. For the timestamp and the three status fields, the hand-written methods below take the
 * getter names, so reading them converts the stored text to Date or PrinterStatusType, while the
 * setters still take text.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import eu.elnerex.mapi.core.api.response.result.PrinterStatusType;

import hidden.jakarta.xml.bind.annotation.XmlAttribute;
import hidden.jakarta.xml.bind.annotation.XmlElement;
import hidden.org.simpleframework.xml.Attribute;
import hidden.org.simpleframework.xml.Element;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(fluent = true)
public class PosData {

    /**
     * Pattern has millisecond precision and no zone offset, so times are written and read in the
     * JVM's default time zone. A SimpleDateFormat is not safe for concurrent use, so each thread
     * has its own.
     */
    private final static ThreadLocal<SimpleDateFormat> simpleDateFormat =
            ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS"));

    @XmlElement
    @Element(name = "POSTimeStamp", required = false)
    private String posTimeStamp;

    @XmlElement
    @Element(name = "MerchantReference", required = false)
    private String merchantReference;

    @XmlElement
    @Element(name = "PrinterStatus", required = false)
    private String printerStatus;

    @XmlElement
    @Element(name = "AcquirerDiscretionaryData", required = false)
    private String acquirerDiscretionaryData;

    @XmlElement
    @Element(name = "JournalPrinterStatus", required = false)
    private String journalPrinterStatus;

    @XmlElement
    @Element(name = "E-JournalStatus", required = false)
    private String eJournalStatus;

    @XmlElement
    @Element(name = "MyCCVShopLocationID", required = false)
    private String myCCVShopLocationID;

    @XmlAttribute
    @Attribute(name = "ApprovalCode", required = false)
    private String approvalCode;

    @XmlAttribute
    @Attribute(name ="Token", required = false)
    private String token;

    @XmlAttribute
    @Attribute(name = "RelatedRequestType", required = false)
    private String relatedRequestType;

    @XmlElement
    @Element(name="ShiftNumber", required = false)
    private String shiftNumber;

    @XmlElement
    @Element(name="Adjustment", required = false)
    private Boolean adjustment;

    @XmlAttribute
    @Attribute(name = "LanguageCode", required = false)
    private String languageCode;

    @XmlAttribute
    @Attribute(name ="StartEaaMode", required = false)
    private String startEaaMode;

    /**
     * Primitive, so it is never null and reads false unless set, unlike the Boolean flags, which
     * stay null when not set.
     */
    @XmlElement
    @Element(name = "SupportOfPartialApproval", required = false)
    private boolean supportOfPartialApproval = false;

    @XmlAttribute
    @Attribute(name = "RequestTransactionInformation", required = false)
    private Boolean requestTransactionInformation;

    @XmlAttribute
    @Attribute(name = "IncludeFlexo", required = false)
    private Boolean includeFlexo;

    @XmlAttribute
    @Attribute(name = "IncludeCardTunnel", required = false)
    private Boolean includeCardTunnel;

    @XmlAttribute
    @Attribute(name = "RequestListOfOpenPreAuthorisations", required = false)
    private Boolean requestListOfOpenPreAuthorisations;

    @XmlAttribute
    @Attribute(name = "RequestToken", required = false)
    private Boolean requestToken;

    @XmlAttribute
    @Attribute(name = "FullReport", required = false)
    private Boolean fullReport;

    public PosData() {
        this.posTimeStamp = simpleDateFormat.get().format(new Date());
        // Stores the enum's wire text rather than the enum, so the field serialises as plain text.
        this.printerStatus = PrinterStatusType.AVAILABLE.value();
        this.journalPrinterStatus = PrinterStatusType.AVAILABLE.value();
        this.eJournalStatus = PrinterStatusType.AVAILABLE.value();
    }

    public PosData(String merchantReference) {
        // Chains to the no-arg constructor, so the timestamp and the available statuses are set
        // before the reference.
        this();
        this.merchantReference = merchantReference;
    }

    public Date posTimeStamp() throws ParseException {
        // Parses with the same pattern used to write the value, so a value set to text in another
        // layout fails with ParseException.
        return simpleDateFormat.get().parse(posTimeStamp);
    }

    /**
     * The field keeps the wire text; this maps it back to the enum.
     */
    public PrinterStatusType printerStatus() {
        // Optional.get throws NoSuchElementException when the stored text matches no status value.
        return PrinterStatusType.findByValue(printerStatus).get();
    }

    public PrinterStatusType journalPrinterStatus() {
        // Same lookup as printerStatus(), with the same exception for unknown text.
        return PrinterStatusType.findByValue(journalPrinterStatus).get();
    }

    public PrinterStatusType eJournalStatus() {
        return PrinterStatusType.findByValue(eJournalStatus).get();
    }
}

/*
 * Holds the attributes of a payment authorisation result as a plain data object that two XML
 * mappers can read or write: JAXB through @XmlAttribute and Simple XML through @Attribute. Each
 * field names the same XML attribute for both mappers. Every attribute is optional, so an absent
 * string stays null and an absent flag stays false. Code creates instances through the
 * builder-annotated constructor, while the empty constructor leaves every field at its default for
 * the mappers to fill. Callers read values through fluent getters, plus receiptCopies(), which
 * turns the stored text into a number.
 */
package eu.elnerex.mapi.opi.core;

import eu.elnerex.mapi.opi.core.util.UsefulMethods;

import hidden.jakarta.xml.bind.annotation.XmlAttribute;
import hidden.org.simpleframework.xml.Attribute;

import lombok.Builder;
import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * Fluent accessors drop the get/is prefix, so callers write token() or suppressPrintVat() rather
 * than getToken() or isSuppressPrintVat().
 */
@Accessors(fluent = true)
public class Authorisation {
    
    @XmlAttribute(name = "TimeStamp")
    @Attribute(name = "TimeStamp", required = false)
    @Getter
    private String timestamp;
    
    @XmlAttribute(name = "ApprovalCode")
    @Attribute(name = "ApprovalCode", required = false)
    @Getter
    private String approvalCode;

    @XmlAttribute(name = "Token")
    @Attribute(name = "Token", required = false)
    @Getter
    private String token;

    @XmlAttribute(name = "CardToken")
    @Attribute(name = "CardToken", required = false)
    @Getter
    private String cardToken;

    @XmlAttribute(name = "MaskedCardNumber")
    @Attribute(name = "MaskedCardNumber", required = false)
    @Getter
    private String maskedCardNumber;

    @XmlAttribute(name = "AcquirerBatch")
    @Attribute(name = "AcquirerBatch", required = false)
    @Getter
    private String acquirerBatch;
    
    @XmlAttribute(name = "CardCircuit")
    @Attribute(name = "CardCircuit", required = false)
    @Getter
    private String cardCircuit;
    
    /**
     * Kept as raw text with no generated getter; receiptCopies() below is its only reader and does
     * the int conversion.
     */
    @XmlAttribute(name = "ReceiptCopies")
    @Attribute(name = "ReceiptCopies", required = false)
    private String receiptCopies;

    /**
     * The XML name is RequestSignature, not RequestCustomerSignature, so renaming this field does
     * not change the XML attribute; the same holds for RequestIdentification below.
     */
    @XmlAttribute(name = "RequestSignature")
    @Attribute(name = "RequestSignature", required = false)
    @Getter
    private boolean requestCustomerSignature;

    @XmlAttribute(name = "RequestMerchantSignature")
    @Attribute(name = "RequestMerchantSignature", required = false)
    @Getter
    private boolean requestMerchantSignature;

    @XmlAttribute(name = "RequestIdentification")
    @Attribute(name = "RequestIdentification", required = false)
    @Getter
    private boolean requestCustomerIdentification;

    @XmlAttribute(name = "SuppressPrintVat")
    @Attribute(name = "SuppressPrintVat", required = false)
    @Getter
    private boolean suppressPrintVat;

    @XmlAttribute(name = "SuppressPrintAmount")
    @Attribute(name = "SuppressPrintAmount", required = false)
    @Getter
    private boolean suppressPrintAmount;

    @XmlAttribute(name = "TrxReferenceNumber")
    @Attribute(name = "TrxReferenceNumber", required = false)
    @Getter
    private String trxReferenceNumber;

    // -1 when the attribute is absent or empty
    public int receiptCopies() {
        // For "2" this returns 2; text that is present but not a plain integer, such as "two" or
        // "1.5", makes Integer.parseInt throw NumberFormatException, which reaches the caller.
        return UsefulMethods.notAnEmptyString(receiptCopies) ? Integer.parseInt(receiptCopies) : -1;
    }

    /**
     * Lombok generates Authorisation.builder() from these parameters; any value the builder is not
     * given leaves null for strings and false for flags.
     */
    @Builder
    public Authorisation(String timestamp, 
                         String approvalCode,
                         String token,
                         String cardToken,
                         String maskedCardNumber,
                         String acquirerBatch,
                         String cardCircuit, 
                         String receiptCopies,
                         boolean requestCustomerSignature,
                         boolean requestMerchantSignature,
                         boolean requestCustomerIdentification,
                         boolean suppressPrintVat,
                         boolean suppressPrintAmount,
                         String trxReferenceNumber) {
        this.timestamp = timestamp;
        this.approvalCode = approvalCode;
        this.token = token;
        this.cardToken = cardToken;
        this.maskedCardNumber = maskedCardNumber;
        this.acquirerBatch = acquirerBatch;
        this.cardCircuit = cardCircuit;
        this.receiptCopies = receiptCopies;
        this.requestCustomerSignature = requestCustomerSignature;
        this.requestMerchantSignature = requestMerchantSignature;
        this.requestCustomerIdentification = requestCustomerIdentification;
        this.suppressPrintVat = suppressPrintVat;
        this.suppressPrintAmount = suppressPrintAmount;
        this.trxReferenceNumber = trxReferenceNumber;
    }

    public Authorisation() {}
}

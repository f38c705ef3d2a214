/*
 * Holds one tender from an XML payment message: the language, the total amount, the authorisation
 * block and the host and POS correlation identifiers. Instances come either from XML
 * deserialisation through the private no-arg constructor or from the Lombok builder generated on
 * the private all-args constructor. Callers read the authorisation only as a core
 * AuthorisationResponse, which is built on demand.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import eu.elnerex.mapi.core.payment.AuthorisationResponse;
import eu.elnerex.mapi.opi.core.Authorisation;
import eu.elnerex.mapi.opi.nl.util.TotalAmountConverter;

import hidden.jakarta.xml.bind.annotation.XmlAttribute;
import hidden.jakarta.xml.bind.annotation.XmlElement;
import hidden.org.simpleframework.xml.Attribute;
import hidden.org.simpleframework.xml.Element;
import hidden.org.simpleframework.xml.convert.Convert;

import lombok.Builder;

public class Tender {

    @XmlAttribute
    @Attribute(name = "LanguageCode", required = false)
    private String languageCode;

    /**
     * For Simple XML the amount goes through TotalAmountConverter, since TotalAmount itself
     * carries only JAXB annotations.
     */
    @XmlElement
    @Element(name = "TotalAmount", required = false)
    @Convert(TotalAmountConverter.class)
    private TotalAmount totalAmount;

    @XmlElement
    @Element(name = "Authorisation", required = false)
    private Authorisation authorisation;

    @XmlElement
    @Element(name = "HostCorrelationID", required = false)
    private String hostCorrelationID;

    @XmlElement
    @Element(name = "POSCorrelationID", required = false)
    private String posCorrelationID;

    // default constructor for xml deserialization
    private Tender() {
    }

    @Builder
    private Tender(String languageCode,
                   TotalAmount totalAmount,
                   Authorisation authorisation,
                   String hostCorrelationID,
                   String posCorrelationID) {
        this.languageCode = languageCode;
        this.totalAmount = totalAmount;
        this.authorisation = authorisation;
        this.hostCorrelationID = hostCorrelationID;
        this.posCorrelationID = posCorrelationID;
    }

    public String languageCode() {
        return languageCode;
    }

    public TotalAmount totalAmount() {
        return totalAmount;
    }

    /**
     * Copies fourteen Authorisation values by position into a new AuthorisationResponse on each
     * call. The argument order must match that constructor's parameters, because swapping two
     * values of the same type would still compile.
     */
    public AuthorisationResponse authorisationResponse() {
        if (authorisation != null) {
            return new AuthorisationResponse(authorisation.timestamp(), authorisation.approvalCode(),
                    authorisation.maskedCardNumber(), authorisation.acquirerBatch(), authorisation.cardCircuit(),
                    authorisation.receiptCopies(), authorisation.requestCustomerSignature(),
                    authorisation.requestMerchantSignature(), authorisation.requestCustomerIdentification(),
                    authorisation.suppressPrintVat(), authorisation.suppressPrintAmount(), authorisation.trxReferenceNumber(),
                    authorisation.token(), authorisation.cardToken());
        } else {
            // A tender without an Authorisation element yields null, so callers must check for
            // null before use.
            return null;
        }
    }

    public String hostCorrelationID() {
        return hostCorrelationID;
    }

    public String posCorrelationID() {
        return posCorrelationID;
    }
}

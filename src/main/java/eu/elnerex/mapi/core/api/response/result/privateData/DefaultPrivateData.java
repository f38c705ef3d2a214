/*
 * Maps the PrivateData element: every field is one optional attribute, child element or list, so
 * parts missing from the XML stay null. Requests fill it through the builder or the chaining
 * fluent setters, while the XML reader creates it through the no-argument constructor and sets the
 * fields itself. Nested types such as CardRead, CardCircuitCollection and RequestTypes map their
 * own sub-elements.
 */
package eu.elnerex.mapi.core.api.response.result.privateData;

import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.api.response.result.ConfigData;
import eu.elnerex.mapi.core.api.response.result.NFCData;
import eu.elnerex.mapi.core.payment.AgeVerificationRequest;

import hidden.org.simpleframework.xml.Attribute;
import hidden.org.simpleframework.xml.Element;
import hidden.org.simpleframework.xml.ElementList;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The PrivateData block of an OPI DE request or response. Requests fill it through the builder;
 * responses are read into it, and may carry several blocks.
 */
@Builder
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
@Accessors(fluent = true, chain = true)
public class DefaultPrivateData {

    /**
     * The only attribute of the element; every other field maps a child element or a list.
     */
    @Attribute(name = "type", required = false)
    private String type;

    @Element(name = "MerchantEmailAddress", required = false)
    private String merchantEmailAddress;

    @Element(name = "CustomerEmailAddress", required = false)
    private String customerEmailAddress;

    @Element(name = "PasswordLevel", required = false)
    private String passwordLevel;

    @Element(name = "PasswordCheck", required = false)
    private String passwordCheck;

    /**
     * The same NFCData element travels both ways: a request sets the ReadUID flag, and a response
     * carries the UID.
     */
    @Element(name = "NFCData", required = false)
    private NFCData nfcData;

    @Element(name = "AgeVerification", required = false)
    private AgeVerificationRequest ageVerification;

    @Element(name = "CardRead", required = false)
    private CardRead cardRead;

    @Element(name = "MerchandiseDataContainer", required = false)
    private MerchandiseDataContainer merchandiseDataContainer;

    @Element(name = "LastReceiptNumber", required = false)
    private String lastReceiptNumber;

    @Element(name = "AdditionalHostData", required = false)
    private String additionalHostData;

    @Element(name = "VoiceReferralAID", required = false)
    private String voiceReferralAID;

    /**
     * Inline list: each AdditionalText element sits straight under PrivateData with no wrapping
     * element, in list order.
     */
    @ElementList(inline = true, entry = "AdditionalText", required = false)
    private List<AdditionalReceiptText> additionalText;

    @Element(name = "PaymentCorrelationId", required = false)
    private String paymentCorrelationId;

    @Element(name = "PartialApprovalAllowed", required = false)
    private Boolean partialApprovalAllowed;

    @Element(name = "SendDigitalReceiptURL", required = false)
    private Boolean sendDigitalReceiptURL;

    @Element(name = "ReceiptMode", required = false)
    private String receiptMode;

    @Element(name = "HashData", required = false)
    private String hashData;

    /**
     * Also inline, so repeated Account elements appear directly under PrivateData.
     */
    @ElementList(inline = true, entry = "Account", required = false)
    private List<String> accounts;

    @Element(name = "COFRTF", required = false)
    private String cofrtf;

    @Element(name = "AudioDevice", required = false)
    private String audioDevice;

    /**
     * Boxed Integer, so leaving it unset writes no AudioVolume element at all.
     */
    @Element(name = "AudioVolume", required = false)
    private Integer audioVolume;

    @Element(name = "ExternalTransaction", required = false)
    private ExternalTransaction externalTransaction;

    /**
     * Wrapped, unlike the inline lists: one OAMServerApplications element holds the Application
     * entries.
     */
    @ElementList(name = "OAMServerApplications", entry = "Application", required = false)
    private List<String> oamServerApplications;

    @Element(name = "CardCircuitCollection", required = false)
    private CardCircuitCollection cardCircuitCollection;

    @Element(name = "RequestTypes", required = false)
    private RequestTypes requestTypes;

    @Element(name = "CashbackPossible", required = false)
    private Boolean cashbackPossible;

    @Element(name = "ConfigData", required = false)
    private ConfigData configData;

    /**
     * Mapped as a Boolean, so the element carries true or false rather than a reference number.
     */
    @Element(name = "MerchantReferenceNumber", required = false)
    private Boolean merchantReferenceNumber;

    @Element(name = "RegularCustomer", required = false)
    private Boolean regularCustomer;

    /**
     * Wrapped list with one TextLine entry per receipt line; MerchantReceipt below has the same
     * shape.
     */
    @ElementList(name = "CustomerReceipt", entry = "TextLine", required = false)
    private List<String> customerReceipt;

    @ElementList(name = "MerchantReceipt", entry = "TextLine", required = false)
    private List<String> merchantReceipt;

    /** The request types a terminal supports. */
    @ToString
    public static class RequestTypes {
        /**
         * Inline inside the RequestTypes element; each RequestType entry becomes one RequestType
         * value.
         */
        @ElementList(inline = true, entry = "RequestType", required = false)
        public List<RequestType> requestTypes;
    }
}

package eu.elnerex.mapi.core.payment;

import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.payment.eReceipt.EReceiptAdditionalTextRequest;
import eu.elnerex.mapi.core.payment.receipt.AdditionalReceiptTextRequest;

import java.math.BigDecimal;
import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.experimental.SuperBuilder;

/**
 * What the POS asks a terminal to do with money: the type, the amount and everything the terminal
 * may need beside them. Only type and amount are needed for most flows.
 */
@SuperBuilder
@Getter
@ToString
@Accessors(fluent = true)
public class Payment {

    public enum Type {
        SALE,
        REFUND,
        VOID,
        PREAUTHORIZATION,
        EXTENDED_PREAUTHORIZATION,
        FINANCIAL_ADVICE,
        EXTENDED_FINANCIAL_ADVICE,
        AUTHORISATION_BY_VOICE,
        GIFT_CARD_BALANCE,
        GIFT_CARD_ACTIVATION
    }

    /** How the terminal treats its receipts. */
    public enum ReceiptMode {
        PRINT,
        E_RECEIPT,
        NONE
    }

    /** A credential-on-file or recurring transaction. */
    public enum Cofrtf {
        COF,
        RTF
    }

    private Type type;
    private Money amount;
    private Money tipAmount;
    private Money cashBackAmount;
    private String requestId;
    private String merchantReference;
    private String merchantReferenceIdentifier;
    private CardCircuit cardCircuit;
    private SocketMode socketMode;
    private String account;
    private String acquirerDiscretionaryData;
    private String additionalHostData;
    private List<AdditionalReceiptTextRequest> additionalReceiptTextRequestList;
    private AgeVerificationRequest ageVerification;
    /** For a void or reversal: the approval code of the transaction to reverse. */
    private String approvalCode;
    private CardCircuitCollectionRequest cardCircuitCollectionRequest;
    private CardInformation cardInformation;
    private Cofrtf cofrtf;
    private String customerSaltIndex;
    private List<EReceiptAdditionalTextRequest> eReceiptAdditionalTextRequests;
    private GermanEichrecht germanEichrecht;
    private HashAlgorithm hashAlgorithm;
    private String hashData;
    private String lastReceiptNumber;
    private String myCCVShopLocationId;
    private RequestType originalTransactionRequestType;
    private String paymentCorrelationId;
    private String posTimestamp;
    private ReceiptMode receiptMode;
    private Integer referenceNumber;
    private Boolean sendDigitalReceiptURL;
    private String token;
    /** For a reversal: the STAN of the transaction to reverse. */
    private String transactionId;
    private String voiceReferralAID;

    /** A missing amount, a missing value, zero and anything below zero are all invalid. */
    public boolean hasInvalidAmount() {
        return amount == null || amount.value() == null || amount.value().compareTo(BigDecimal.ZERO) <= 0;
    }

    /**
     * Limits the card circuits a payment may use. cardCircuits wins over the raw
     * cardCircuitCollection names; without a state, neither is sent.
     */
    @Builder
    @Getter
    @ToString
    @Accessors(fluent = true)
    public static class CardCircuitCollectionRequest {
        private List<CardCircuit> cardCircuits;
        private List<String> cardCircuitCollection;
        private CardCircuitStateType cardCircuitState;
    }

    /** Card data keyed in by the cashier. */
    @Builder
    @Getter
    @ToString(exclude = "cvv2")
    @Accessors(fluent = true)
    public static class CardInformation {
        private String cardPan;
        private String cvv2;
        private String expiryDate;
    }
}

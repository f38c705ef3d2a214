/*
 * Holds the outcome of a card payment: a Result with payment-specific fields such as amounts,
 * card, codes and identifiers. Every response-based factory starts from buildIt, which copies the
 * shared fields from a PaymentResultConvertible. success always attaches a PaymentCard; failure
 * attaches one only when the response has a card circuit. The previousPayment variants then
 * override the state, request id and request type with the original payment's data. The failure
 * overloads taking a state or an error code and text build directly without a response. Bean-style
 * getters sit beside the Lombok fluent accessors for callers that need getX names.
 */
package eu.elnerex.mapi.core.payment;

import eu.elnerex.mapi.core.Result;
import eu.elnerex.mapi.core.requests.ResultState;

import java.math.BigDecimal;
import java.util.Currency;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The toString output includes the inherited Result fields. Fluent, chaining setters are named
 * like the fields and return this, which is how buildIt sets values.
 */
@ToString(callSuper = true)
@Accessors(fluent = true, chain = true)
public class PaymentResult extends Result {

    /**
     * Filled from the response's stan().
     */
    @Getter @Setter private String paymentSTAN;
    /**
     * Money pairs a value with the response currency; null when either part is missing.
     */
    @Getter @Setter private Money amount;
    /**
     * Uses the same response currency as amount.
     */
    @Getter @Setter private Money originalAmount;
    /**
     * A primitive, so it reads false when never set.
     */
    @Getter @Setter private boolean partialApproval;
    @Getter @Setter private String acquirerId;
    @Getter @Setter private PaymentCard card;
    @Getter @Setter private String receiptNumber;
    @Getter @Setter private String merchantId;
    @Getter @Setter private String cardHolderAuthentication;
    @Getter @Setter private String authorisationType;
    @Getter @Setter private String approvalCode;
    @Getter @Setter private String actionCode;
    @Getter @Setter private String returnCode;
    @Getter @Setter private String answerCode;
    @Getter @Setter private String payId;
    @Getter @Setter private String workstationId;
    @Getter @Setter private String trxReferenceNumber;
    @Getter @Setter private String token;
    @Getter @Setter private String cardToken;
    @Getter @Setter private String emvCustomerReceiptData;

    /**
     * Protected, so code outside the package or subclasses must use the static factories.
     */
    protected PaymentResult() {}

    /** Sets the amount only when both value and currency are present. */
    public void amount(BigDecimal amount, Currency currency) {
        if (amount != null && currency != null) {
            this.amount = new Money(amount, currency);
        }
    }

    /**
     * Builds from the response, then attaches a card only when cardCircuit is non-null. The
     * interface default for cardCircuit is non-null, so a response that does not override it still
     * gets a card.
     */
    public static PaymentResult failure(PaymentResultConvertible response) {
        PaymentResult result = buildIt(response);
        result.errorCode = response.errorCode();
        result.errorText = response.errorText();
        if (response.cardCircuit() != null) {
            result.card(
                    PaymentCard.builder()
                            .card(response.cardCircuit())
                            .pan(response.cardPAN())
                            .panHash(response.panHash())
                            .expiryDate(response.expiryDate())
                            .build());
        }

        return result;
    }

    /**
     * Has no response data: the error code is the state's toString text and the state is kept as
     * given.
     */
    public static PaymentResult failure(ResultState state) {
        PaymentResult result = new PaymentResult();
        result.errorCode = state.toString();
        result.state = state;
        return result;
    }

    /**
     * The state is fixed to FAILURE, with the caller's code and text.
     */
    public static PaymentResult failure(String errorCode, String errorText) {
        PaymentResult result = new PaymentResult();
        result.state = ResultState.FAILURE;
        result.errorCode = errorCode;
        result.errorText = errorText;
        return result;
    }

    /**
     * Builds a failed result for the previous payment carried in the response, using the original
     * result, request id and request type.
     */
    public static PaymentResult previousPaymentFailure(PaymentResultConvertible response) {
        // Starts from buildIt and then swaps in the original payment's data. The state comes from
        // ResultState.from on originalResult, and the request id comes from originalRequestId.
        PaymentResult result = buildIt(response);
        result.errorCode = response.errorCode();
        result.errorText = response.errorText();
        result.requestId = response.originalRequestId();
        result.state = ResultState.from(response.originalResult());
        // The original header's request type wins; for example, with no original header, the
        // response's own requestType is used.
        result.requestType =
                response.originalHeader() != null
                        ? response.originalHeader().requestType()
                        : response.requestType();
        return result;
    }

    /**
     * Builds a successful result for the previous payment carried in the response, using the
     * original result, request id and request type.
     */
    public static PaymentResult previousPaymentSuccess(PaymentResultConvertible response) {
        // Starts from success, so a card is always attached, and then replaces the state and
        // request id with the original payment's values.
        PaymentResult result = success(response);
        result.state = ResultState.from(response.originalResult());
        result.requestId = response.originalRequestId();
        result.returnCode = response.returnCode();
        result.actionCode = response.actionCode();
        result.answerCode = response.answerCode();
        result.eReceiptUrl = response.eReceiptUrl();
        // Prefers the original header's request type and falls back to the response's own, as in
        // previousPaymentFailure.
        result.requestType =
                response.originalHeader() != null
                        ? response.originalHeader().requestType()
                        : response.requestType();
        return result;
    }

    public static PaymentResult success(PaymentResultConvertible response) {
        // Built unconditionally, even when the card fields are empty or null.
        PaymentCard card =
                PaymentCard.builder()
                        .card(response.cardCircuit())
                        .pan(response.cardPAN())
                        .panHash(response.panHash())
                        .expiryDate(response.expiryDate())
                        .build();
        PaymentResult result = buildIt(response);
        result.card = card;
        return result;
    }

    /**
     * The shared copy step behind every response-based factory. It sets inherited Result fields
     * such as state, timestamp, requestId and errorCode through fluent setters. Error code and
     * text are already copied here, so every result built from a response carries them.
     */
    private static PaymentResult buildIt(PaymentResultConvertible response) {
        PaymentResult result = new PaymentResult();
        result.receiptNumber(response.receiptNumber());
        result.state(response.overallResult());
        result.paymentSTAN(response.stan());
        result.terminalId(response.terminalId());
        // With the interface defaults, amount is zero but currency is null, so amount ends up null
        // unless the implementation also supplies a currency.
        result.amount(
                response.amount() != null && response.currency() != null
                        ? new Money(response.amount(), response.currency())
                        : null);
        // Reuses the main currency; an original amount without a currency is dropped.
        result.originalAmount(
                response.originalAmount() != null && response.currency() != null
                        ? new Money(response.originalAmount(), response.currency())
                        : null);
        result.partialApproval(response.partialApproval());
        result.timestamp(response.timestamp());
        result.acquirerId(response.acquirerId());
        result.requestId(response.requestId());
        result.merchantId(response.merchantId());
        result.cardHolderAuthentication(response.cardHolderAuthentication());
        result.emvCustomerReceiptData(response.emvCustomerReceiptData());
        result.authorisationType(response.authorisationType());
        result.approvalCode(response.approvalCode());
        result.errorCode(response.errorCode());
        result.errorText(response.errorText());
        result.terminalConfiguration(response.terminalConfiguration());
        result.transactionOverview(response.transactionOverview());
        result.oamServerApplications(response.oamServerApplications());
        result.workstationId(response.workstationId());
        result.cardCircuits(response.cardCircuits());
        result.transactionDeclineInformation(response.transactionDeclineInformation());
        result.actionCode(response.actionCode());
        result.returnCode(response.returnCode());
        result.answerCode(response.answerCode());
        result.payId(response.payId());
        result.trxReferenceNumber(response.trxReferenceNumber());
        result.trackingToken(response.trackingToken());
        result.openPreAuthorisations(response.openPreAuthorisations());
        result.eReceiptUrl(response.eReceiptUrl());
        result.token(response.token());
        result.displayResponse(response.displayResponse());
        result.ageVerification(response.ageVerification());
        result.hashData(response.hashData());
        result.cardToken(response.cardToken());
        result.preAuthReference(response.preAuthReference());
        result.hostCorrelationID(response.hostCorrelationID());
        result.posCorrelationID(response.posCorrelationID());
        result.privateData(response.privateData());
        result.privateDataKeyValuePairs(response.privateDataKeyValuePairs());
        result.requestType(response.requestType());
        return result;
    }

    /**
     * These getX methods mirror the fluent accessors for code that expects bean-style names.
     */
    public String getPaymentSTAN() {
        return paymentSTAN;
    }

    public Money getAmount() {
        return amount;
    }

    public Money getOriginalAmount() {
        return originalAmount;
    }

    public boolean isPartialApproval() {
        return partialApproval;
    }

    /**
     * Returns the inherited timestamp field, which buildIt copies from the response.
     */
    public String getTimestamp() {
        return timestamp;
    }

    public String getAcquirerId() {
        return acquirerId;
    }

    /**
     * Returns the inherited request id, which the previousPayment factories replace with the
     * original request id.
     */
    public String getRequestId() {
        return requestId;
    }

    public PaymentCard getCard() {
        return card;
    }

    public String getReceiptNumber() {
        return receiptNumber;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String getCardHolderAuthentication() {
        return cardHolderAuthentication;
    }

    public String getAuthorisationType() {
        return authorisationType;
    }

    public String getApprovalCode() {
        return approvalCode;
    }

    public String getActionCode() {
        return actionCode;
    }

    public String getReturnCode() {
        return returnCode;
    }

    public String getAnswerCode() {
        return answerCode;
    }

    public String getWorkstationId() {
        return workstationId;
    }

    public String getTrxReferenceNumber() {
        return trxReferenceNumber;
    }

    public String getToken() {
        return token;
    }
}

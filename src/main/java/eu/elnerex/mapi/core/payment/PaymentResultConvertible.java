/*
 * Exposes every field that the payment result factories read from a terminal response. Each method
 * has a default, so an implementation overrides only what its response actually carries. The
 * defaults vary by method: empty strings, empty immutable lists, null, BigDecimal.ZERO, false or
 * an UNKNOWN constant. Consumers depend on these differences. For example, PaymentResult.buildIt
 * drops the amount while currency() stays null. PaymentAdministrationResult and PaymentResult take
 * their state from overallResult(), so an implementation that does not override it yields UNKNOWN.
 */
package eu.elnerex.mapi.core.payment;

import eu.elnerex.mapi.core.PaymentAuthenticationDetails;
import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.TransactionDeclineInformation;
import eu.elnerex.mapi.core.api.PasswordCheck;
import eu.elnerex.mapi.core.api.PasswordLevel;
import eu.elnerex.mapi.core.api.request.Flexo;
import eu.elnerex.mapi.core.api.request.TokenItem;
import eu.elnerex.mapi.core.api.response.ProcessState;
import eu.elnerex.mapi.core.api.response.SetupStatusResultState;
import eu.elnerex.mapi.core.api.response.TransactionOverview;
import eu.elnerex.mapi.core.api.response.result.AgeVerification;
import eu.elnerex.mapi.core.api.response.result.ConfigData;
import eu.elnerex.mapi.core.api.response.result.DisplayResponse;
import eu.elnerex.mapi.core.api.response.result.ElmeVersionInfo;
import eu.elnerex.mapi.core.api.response.result.OpenPreAuthorisation;
import eu.elnerex.mapi.core.api.response.result.ReconciliationResponse;
import eu.elnerex.mapi.core.api.response.result.TerminalConfiguration;
import eu.elnerex.mapi.core.api.response.result.TerminalState;
import eu.elnerex.mapi.core.api.response.result.TrackingToken;
import eu.elnerex.mapi.core.api.response.result.TunnelResponse;
import eu.elnerex.mapi.core.api.response.result.privateData.DefaultPrivateData;
import eu.elnerex.mapi.core.api.response.result.privateData.PrivateDataResponse;
import eu.elnerex.mapi.core.payment.preAuthorisation.PreAuthReferenceRequest;
import eu.elnerex.mapi.core.requests.ResultState;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Map;

public interface PaymentResultConvertible {
    /** Result of the original (previous) payment, if any. */
    default String originalResult() {
        return "";
    }

    /** Request id of the original (previous) payment, if any. */
    default String originalRequestId() {
        return "";
    }

    /**
     * Copied into the result's error code by the response-based factories, including success paths
     * through buildIt.
     */
    default String errorCode() {
        return "";
    }

    default String errorText() {
        return "";
    }

    /**
     * The state source for every response-based factory, in both result classes.
     */
    default ResultState overallResult() {
        return ResultState.UNKNOWN;
    }

    /** The payment STAN; stored as {@code paymentSTAN} in payment results. */
    default String stan() {
        return "";
    }

    default String terminalId() {
        return "";
    }

    /**
     * Non-null by default, but buildIt still discards it unless currency() is overridden too.
     */
    default BigDecimal amount() {
        return BigDecimal.ZERO;
    }

    /**
     * Null by default, which makes buildIt leave both amount and originalAmount null.
     */
    default Currency currency() {
        return null;
    }

    /**
     * Null by default, so no original amount is built even when a currency is present.
     */
    default BigDecimal originalAmount() {
        return null;
    }

    default boolean partialApproval() {
        return false;
    }

    default String timestamp() {
        return "";
    }

    default String acquirerId() {
        return "";
    }

    default String requestId() {
        return "";
    }

    /**
     * PaymentResult.failure attaches a card only when this is non-null, and the default is
     * non-null.
     */
    default String cardCircuit() {
        return "";
    }

    default String cardPAN() {
        return "";
    }

    default String panHash() {
        return "";
    }

    default String expiryDate() {
        return "";
    }

    default String receiptNumber() {
        return "";
    }

    default String merchantId() {
        return "";
    }

    default String cardHolderAuthentication() {
        return "";
    }

    default String authorisationType() {
        return "";
    }

    default String approvalCode() {
        return "";
    }

    /**
     * Returns a new, empty overview on each call rather than a shared instance.
     */
    default TransactionOverview transactionOverview() {
        return new TransactionOverview();
    }

    /**
     * Collections.emptyList is immutable, so adding to the list copied into a result throws
     * UnsupportedOperationException.
     */
    default List<String> oamServerApplications() {
        return Collections.emptyList();
    }

    default List<RequestType> requestTypes() {
        return Collections.emptyList();
    }

    default String workstationId() {
        return "";
    }

    default ConfigData configData() {
        return null;
    }

    default ReconciliationResponse reconciliation() {
        return null;
    }

    /**
     * Copied into both result classes; this default is the same immutable empty list.
     */
    default List<CardCircuits> cardCircuits() {
        return Collections.emptyList();
    }

    default String returnCode() {
        return "";
    }

    default String actionCode() {
        return "";
    }

    default String answerCode() {
        return "";
    }

    default TerminalConfiguration terminalConfiguration() {
        return null;
    }

    default TransactionDeclineInformation transactionDeclineInformation() {
        return null;
    }

    default PaymentAuthenticationDetails paymentAuthenticationDetails() {
        return null;
    }

    default String trxReferenceNumber() {
        return "";
    }

    default TrackingToken trackingToken() {
        return null;
    }

    /**
     * Copied by the response-based PaymentAdministrationResult.success.
     */
    default PasswordLevel passwordLevel() {
        return PasswordLevel.UNKNOWN;
    }

    default PasswordCheck passwordCheck() {
        return PasswordCheck.UNKNOWN;
    }

    default List<OpenPreAuthorisation> openPreAuthorisations() {
        return Collections.emptyList();
    }

    default ElmeVersionInfo elmeVersionInfo() {
        return null;
    }

    default String eReceiptUrl() {
        return "";
    }

    /**
     * Boxed Boolean, defaulting to FALSE rather than null.
     */
    default Boolean cashbackPossible() {
        return Boolean.FALSE;
    }

    default String serialNumber() {
        return "";
    }

    default String cardReadingState() {
        return "";
    }

    default String elmeErrorText() {
        return "";
    }

    default String elmeErrorCode() {
        return "";
    }

    default TerminalState terminalState() {
        return TerminalState.UNKNOWN;
    }

    default String token() {
        return "";
    }

    /**
     * Boxed and null by default, so unboxing the copied value without a null check throws
     * NullPointerException.
     */
    default Boolean merchantReferenceNumber() {
        return null;
    }

    /**
     * Returns an autoboxed false, unlike merchantReferenceNumber's null.
     */
    default Boolean regularCustomer() {
        return false;
    }

    default DisplayResponse displayResponse() {
        return null;
    }

    default AgeVerification ageVerification() {
        return null;
    }

    default String hashData() {
        return "";
    }

    default List<String> accounts() {
        return Collections.emptyList();
    }

    default String cardToken() {
        return null;
    }

    default AuthorisationResponse authorisationResponse() {
        return null;
    }

    default String cardLanguageCode() {
        return null;
    }

    /**
     * Null by default, unlike the other list methods, which return empty lists, so readers must
     * check for null.
     */
    default List<FlexoParameter> flexoParameters() {
        return null;
    }

    default TunnelResponse tunnelResponse() {
        return null;
    }

    default Flexo flexoResponse() {
        return null;
    }

    default String emvCustomerReceiptData() {
        return null;
    }

    default String payId() {
        return null;
    }

    default TokenItem tokenItem() {
        return null;
    }

    default List<DefaultPrivateData> privateDataResponse() {
        return null;
    }

    /**
     * When null, the previousPayment factories fall back to requestType() for the request type.
     */
    default OriginalHeader originalHeader() {
        return null;
    }

    default PreAuthReferenceRequest preAuthReference() {
        return null;
    }

    default String hostCorrelationID() {
        return null;
    }

    default String posCorrelationID() {
        return null;
    }

    default Map<String, String> privateDataKeyValuePairs() {
        return null;
    }

    default List<PrivateDataResponse> privateData() {
        return null;
    }

    /**
     * Null by default, so results built from a response without an override carry no request type.
     */
    default RequestType requestType() {
        return null;
    }

    default String challengeUrl() {
        return null;
    }

    /**
     * Copied only by the response-based PaymentAdministrationResult.success.
     */
    default BigInteger trackingId() {
        return null;
    }

    default ProcessState processState() {
        return null;
    }

    /**
     * Copied only by the response-based PaymentAdministrationResult.success.
     */
    default SetupStatusResultState setupStatusResultState() {
        return null;
    }
}

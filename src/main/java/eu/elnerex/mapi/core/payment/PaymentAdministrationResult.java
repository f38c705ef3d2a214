/*
 * Wraps the outcome of a payment-administration request as a Result that can also carry a typed
 * payload S. Every static factory starts from an empty instance and copies fields into it. The
 * PaymentResultConvertible factories take the state from the response's overallResult. The
 * Result-based factories fix the state to SUCCESS or FAILURE and keep the given Result as the
 * payload. Inherited fields are assigned directly, so a field not copied by a factory keeps its
 * default.
 */
package eu.elnerex.mapi.core.payment;

import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.Result;
import eu.elnerex.mapi.core.requests.ResultState;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The no-args constructor gives the empty instance each factory fills. Fluent accessors are named
 * result() and result(S) with no get/set prefix, and the setter returns this for chaining.
 */
@NoArgsConstructor
@Accessors(chain = true, fluent = true)
public class PaymentAdministrationResult<S> extends Result {

    /**
     * The specific result object from the instance of {@link Result} that corresponds to this
     * request.
     */
    @Getter @Setter private S result;

    /**
     * Sets only the payload; state, error fields and every other inherited field stay at their
     * defaults.
     */
    public PaymentAdministrationResult(S result) {
        this.result = result;
    }

    /**
     * The payload stays null and the response object is not kept, only the listed fields. Despite
     * the name, the state is whatever overallResult reports: an implementation that keeps the
     * default gets UNKNOWN. Error code and text are not copied here.
     */
    public static <S> PaymentAdministrationResult<S> success(PaymentResultConvertible response) {
        PaymentAdministrationResult<S> result = new PaymentAdministrationResult<>();
        result.state = response.overallResult();
        result.terminalId = response.terminalId();
        result.terminalConfiguration = response.terminalConfiguration();
        result.oamServerApplications = response.oamServerApplications();
        result.cardCircuits = response.cardCircuits();
        result.requestTypes = response.requestTypes();
        result.cashbackPossible = response.cashbackPossible();
        result.reconciliationResponse = response.reconciliation();
        result.passwordLevel = response.passwordLevel();
        result.passwordCheck = response.passwordCheck();
        result.elmeVersionInfo = response.elmeVersionInfo();
        result.merchantReferenceNumber = response.merchantReferenceNumber();
        result.regularCustomer = response.regularCustomer();
        result.displayResponse = response.displayResponse();
        result.eReceiptUrl = response.eReceiptUrl();
        result.openPreAuthorisations = response.openPreAuthorisations();
        result.timestamp = response.timestamp();
        result.accounts = response.accounts();
        result.authorisationResponse = response.authorisationResponse();
        result.cardLanguageCode = response.cardLanguageCode();
        result.flexoParameters = response.flexoParameters();
        result.tunnelResponse = response.tunnelResponse();
        result.tokenItem = response.tokenItem();
        result.flexoResponse = response.flexoResponse();
        result.privateDataResponse = response.privateDataResponse();
        result.originalHeader = response.originalHeader();
        result.requestId = response.requestId();
        result.transactionOverview = response.transactionOverview();
        result.requestType = response.requestType();
        result.challengeUrl = response.challengeUrl();
        result.trackingId = response.trackingId();
        result.processState = response.processState();
        result.setupStatusResultState = response.setupStatusResultState();
        return result;
    }

    /**
     * Delegates to the two-argument overload, using the payload's own request type.
     */
    public static <S extends Result> PaymentAdministrationResult<S> success(S successResult) {
        return success(successResult, successResult.requestType());
    }

    /**
     * The state is forced to SUCCESS whatever the payload's own state is. Only seven fields are
     * copied from the payload, which itself is stored as the result. The request type comes from
     * the argument, so a caller can override the payload's.
     */
    public static <S extends Result> PaymentAdministrationResult<S> success(
            S successResult, RequestType requestType) {
        PaymentAdministrationResult<S> result = new PaymentAdministrationResult<>();
        result.state = ResultState.SUCCESS;
        result.result = successResult;
        result.terminalId = successResult.terminalId();
        result.terminalConfiguration = successResult.terminalConfiguration();
        result.transactionOverview = successResult.transactionOverview();
        result.cardCircuits = successResult.cardCircuits();
        result.openPreAuthorisations = successResult.openPreAuthorisations();
        result.displayResponse = successResult.displayResponse();
        result.eReceiptUrl = successResult.eReceiptUrl();
        result.requestType = requestType;
        return result;
    }

    /**
     * The state is forced to FAILURE. Only the error code, error text and request type are copied,
     * and the failed Result is kept as the payload so callers can inspect it.
     */
    public static <S extends Result> PaymentAdministrationResult<S> failure(S failureResult) {
        PaymentAdministrationResult<S> result = new PaymentAdministrationResult<>();
        result.state = ResultState.FAILURE;
        result.errorCode = failureResult.errorCode();
        result.errorText = failureResult.errorText();
        result.result = failureResult;
        result.requestType = failureResult.requestType();
        return result;
    }

    /**
     * The state comes from overallResult rather than being forced to FAILURE. Decline information
     * and the tunnel response are carried along with the error fields, and the payload stays null.
     */
    public static <S> PaymentAdministrationResult<S> failure(PaymentResultConvertible response) {
        PaymentAdministrationResult<S> result = new PaymentAdministrationResult<>();
        result.state = response.overallResult();
        result.errorCode = response.errorCode();
        result.errorText = response.errorText();
        result.transactionDeclineInformation = response.transactionDeclineInformation();
        result.tunnelResponse = response.tunnelResponse();
        result.requestType = response.requestType();
        return result;
    }

    /**
     * The error code is the state's toString text, so the state doubles as the error. No request
     * type or payload is set.
     */
    public static <S> PaymentAdministrationResult<S> failure(ResultState resultState) {
        PaymentAdministrationResult<S> result = new PaymentAdministrationResult<>();
        result.errorCode = resultState.toString();
        result.state = resultState;
        return result;
    }

    @Override
    public String toString() {
        // Prints the payload, followed by the parent's string form.
        return "PaymentAdministrationResult{resultState=" + result + "} " + super.toString();
    }
}

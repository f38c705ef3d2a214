/*
 * Adapts a Result to the PaymentResultConvertible interface by reading each requested value from
 * the Result at the moment it is asked for; the wrapper keeps no other state and computes nothing
 * ahead of time. Most card and transaction values come from Result.paymentDetails() and are null
 * when that part is absent. terminalId and requestId fall back to top-level fields of the Result
 * when the details are missing. originalResult and originalRequestId read the last payment result
 * instead, and errorCode, errorText, panHash and receiptNumber always return null.
 */
package eu.elnerex.mapi.opi.nl.payment;

import eu.elnerex.mapi.core.PaymentAuthenticationDetails;
import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.TransactionDeclineInformation;
import eu.elnerex.mapi.core.api.request.Flexo;
import eu.elnerex.mapi.core.api.request.TokenItem;
import eu.elnerex.mapi.core.api.response.ProcessState;
import eu.elnerex.mapi.core.api.response.SetupStatusResultState;
import eu.elnerex.mapi.core.api.response.TransactionOverview;
import eu.elnerex.mapi.core.api.response.result.DisplayResponse;
import eu.elnerex.mapi.core.api.response.result.OpenPreAuthorisation;
import eu.elnerex.mapi.core.api.response.result.TerminalConfiguration;
import eu.elnerex.mapi.core.api.response.result.TrackingToken;
import eu.elnerex.mapi.core.api.response.result.TunnelResponse;
import eu.elnerex.mapi.core.payment.AuthorisationResponse;
import eu.elnerex.mapi.core.payment.CardCircuits;
import eu.elnerex.mapi.core.payment.FlexoParameter;
import eu.elnerex.mapi.core.payment.PaymentResultConvertible;
import eu.elnerex.mapi.core.payment.preAuthorisation.PreAuthReferenceRequest;
import eu.elnerex.mapi.core.requests.ResultState;
import eu.elnerex.mapi.opi.nl.domain.Result;

import hidden.org.apache.commons.lang3.StringUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Currency;
import java.util.List;

public class ConvertibleResultWrapper implements PaymentResultConvertible {

    /**
     * The only state, dereferenced by every accessor except the four that return a constant null,
     * so it must be non-null whenever those accessors run.
     */
    private final Result result;

    public ConvertibleResultWrapper(Result result) {
        this.result = result;
    }

    /**
     * Reports the state of the last payment result, which can differ from overallResult, derived
     * from the Result's own state; a missing last payment result makes this throw a
     * NullPointerException.
     */
    @Override
    public String originalResult() {
        return result.lastPaymentResult().state();
    }

    /**
     * Takes the request id from the last payment result's details, not from the current
     * paymentDetails that requestId uses, so both of those objects must be present.
     */
    @Override
    public String originalRequestId() {
        return result.lastPaymentResult().paymentDetails().requestId();
    }

    /**
     * No error code or error text is exposed through this wrapper; both accessors always return
     * null.
     */
    @Override
    public String errorCode() {
        return null;
    }

    @Override
    public String errorText() {
        return null;
    }

    /**
     * The raw state is handed to ResultState.from without a null check here, so a missing state is
     * left to that method.
     */
    @Override
    public ResultState overallResult() {
        return ResultState.from(result.state());
    }

    /**
     * Like the other accessors that read paymentDetails, this returns null when there are no
     * details, and otherwise whatever the details hold, which may itself be null.
     */
    @Override
    public String stan() {
        if (result.paymentDetails() != null) {
            return result.paymentDetails().stan();
        } else {
            return null;
        }
    }

    /**
     * Present details win even when their terminal id is null; only missing details trigger the
     * fallback. There, an empty string yields null: with no details, a terminalId of "" gives
     * null, while "T1" gives "T1".
     */
    @Override
    public String terminalId() {
        if (result.paymentDetails() != null) {
            return result.paymentDetails().terminalId();
        } else if (StringUtils.isNotEmpty(result.terminalId())) {
            return result.terminalId();
        } else {
            return null;
        }
    }

    @Override
    public BigDecimal amount() {
        if (result.paymentDetails() != null) {
            return result.paymentDetails().amount();
        } else {
            return null;
        }
    }

    @Override
    public Currency currency() {
        if (result.paymentDetails() != null) {
            // Currency.getInstance takes an ISO 4217 code, so a null code throws
            // NullPointerException and an unknown one throws IllegalArgumentException whenever
            // details are present.
            return Currency.getInstance(result.paymentDetails().currency());
        } else {
            return null;
        }
    }

    @Override
    public String timestamp() {
        if (result.paymentDetails() != null) {
            return result.paymentDetails().timestamp();
        } else {
            return null;
        }
    }

    @Override
    public String acquirerId() {
        if (result.paymentDetails() != null) {
            return result.paymentDetails().acquirerId();
        } else {
            return null;
        }
    }

    /**
     * Same precedence as terminalId, but the fallback checks only for null, so an empty top-level
     * request id is returned unchanged instead of becoming null.
     */
    @Override
    public String requestId() {
        if (result.paymentDetails() != null) {
            return result.paymentDetails().requestId();
        } else if (result.requestId() != null){
            return result.requestId();
        } else {
            return null;
        }
    }

    @Override
    public String workstationId() {
        if (result.paymentDetails() != null) {
            return result.paymentDetails().workstationId();
        } else {
            return null;
        }
    }

    @Override
    public String cardCircuit() {
        // Walks details, then card, then circuit, and returns null as soon as any level is
        // missing.
        if (result.paymentDetails() != null && result.paymentDetails().paymentCard() != null && result.paymentDetails().paymentCard().cardCircuit() != null) {
            return result.paymentDetails().paymentCard().cardCircuit();
        } else {
            return null;
        }
    }

    @Override
    public String cardPAN() {
        // The PAN, and the expiry date below, need both the details and the card object; without
        // either they are null.
        if (result.paymentDetails() != null && result.paymentDetails().paymentCard() != null) {
            return result.paymentDetails().paymentCard().pan();
        } else {
            return null;
        }
    }

    /**
     * No hash of the PAN is produced; this is always null, and so is receiptNumber.
     */
    @Override
    public String panHash() {
        return null;
    }

    @Override
    public String expiryDate() {
        if (result.paymentDetails() != null && result.paymentDetails().paymentCard() != null) {
            return result.paymentDetails().paymentCard().expiryDate();
        } else {
            return null;
        }
    }

    @Override
    public String receiptNumber() {
        return null;
    }

    @Override
    public String merchantId() {
        if (result.paymentDetails() != null) {
            return result.paymentDetails().merchantId();
        } else {
            return null;
        }
    }

    @Override
    public String approvalCode() {
        if (result.paymentDetails() != null) {
            return result.paymentDetails().approvalCode();
        } else {
            return null;
        }
    }

    /**
     * Accessors that just return result.x() pass the Result's value straight through, null
     * included, with no fallback.
     */
    @Override
    public TransactionOverview transactionOverview() {
        return result.transactionOverview();
    }

    @Override
    public List<CardCircuits> cardCircuits() {
        return result.cardCircuits();
    }

    @Override
    public TerminalConfiguration terminalConfiguration() {
        return result.terminalConfiguration();
    }

    @Override
    public TransactionDeclineInformation transactionDeclineInformation() {
        return result.transactionDeclineInformation();
    }

    @Override
    public PaymentAuthenticationDetails paymentAuthenticationDetails() {
        // Built only when all three request flags are set. With the customer signature flag null
        // and the other two set, the result is null rather than a partially filled object.
        if (result.paymentDetails() != null
                && result.paymentDetails().requestCustomerIdentification() != null
                && result.paymentDetails().requestCustomerSignature() != null
                && result.paymentDetails().requestMerchantSignature() != null) {
            return new PaymentAuthenticationDetails(
                    result.paymentDetails().requestCustomerIdentification(),
                    result.paymentDetails().requestCustomerSignature(),
                    result.paymentDetails().requestMerchantSignature()
            );
        } else {
            return null;
        }
    }

    @Override
    public String trxReferenceNumber() {
        if (result.paymentDetails() != null) {
            return result.paymentDetails().trxReferenceNumber();
        } else {
            return null;
        }
    }

    @Override
    public TrackingToken trackingToken() {
        return result.trackingToken();
    }

    @Override
    public List<OpenPreAuthorisation> openPreAuthorisations() {
        return result.openPreAuthorisations();
    }

    @Override
    public String token() {
        if (result.paymentDetails() != null) {
            return result.paymentDetails().token();
        } else {
            return null;
        }
    }

    @Override
    public DisplayResponse displayResponse() {
        return result.displayResponse();
    }

    @Override
    public String cardToken() {
        if (result.paymentDetails() != null) {
            return result.paymentDetails().cardToken();
        } else {
            return null;
        }
    }

    @Override
    public AuthorisationResponse authorisationResponse() {
        return result.authorisationResponse();
    }

    @Override
    public String cardLanguageCode() {
        return result.cardLanguageCode();
    }

    @Override
    public List<FlexoParameter> flexoParameters() {
        return result.flexoParameters();
    }

    @Override
    public TunnelResponse tunnelResponse() {
        return result.tunnelResponse();
    }

    @Override
    public Flexo flexoResponse() {
        return result.flexoResponse();
    }

    @Override
    public TokenItem tokenItem() {
        return result.tokenItem();
    }

    @Override
    public String hostCorrelationID() {
        // Host and POS correlation ids both come from the payment details and are null when there
        // are none.
        if (result.paymentDetails() != null) {
            return result.paymentDetails().hostCorrelationID();
        } else {
            return null;
        }
    }

    @Override
    public String posCorrelationID() {
        if (result.paymentDetails() != null) {
            return result.paymentDetails().posCorrelationID();
        } else {
            return null;
        }
    }

    @Override
    public PreAuthReferenceRequest preAuthReference() {
        return result.preAuthReference();
    }

    @Override
    public RequestType requestType() {
        return result.requestType();
    }

    @Override
    public String challengeUrl() {
        return result.challengeUrl();
    }

    @Override
    public BigInteger trackingId() {
        return result.trackingId();
    }

    @Override
    public ProcessState processState() {
        return result.processState();
    }

    @Override
    public SetupStatusResultState setupStatusResultState() {
        return result.setupStatusResultState();
    }
}

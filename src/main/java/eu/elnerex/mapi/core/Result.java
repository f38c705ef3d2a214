/*
 * Holds one response's data as a flat set of mutable fields that any delegate result can carry.
 * Every field is a reference type, so each one stays null until a converter or subclass sets it.
 * Fluent, chained accessors let the fields be read with state() and set with state(x), and each
 * setter returns the same object, so setters can be strung together. The generated toString lists
 * every field.
 */
package eu.elnerex.mapi.core;

import eu.elnerex.mapi.core.api.PasswordCheck;
import eu.elnerex.mapi.core.api.PasswordLevel;
import eu.elnerex.mapi.core.api.request.Flexo;
import eu.elnerex.mapi.core.api.request.TokenItem;
import eu.elnerex.mapi.core.api.response.ProcessState;
import eu.elnerex.mapi.core.api.response.SetupStatusResultState;
import eu.elnerex.mapi.core.api.response.TransactionOverview;
import eu.elnerex.mapi.core.api.response.result.AgeVerification;
import eu.elnerex.mapi.core.api.response.result.DisplayResponse;
import eu.elnerex.mapi.core.api.response.result.ElmeVersionInfo;
import eu.elnerex.mapi.core.api.response.result.OpenPreAuthorisation;
import eu.elnerex.mapi.core.api.response.result.ReconciliationResponse;
import eu.elnerex.mapi.core.api.response.result.TerminalConfiguration;
import eu.elnerex.mapi.core.api.response.result.TrackingToken;
import eu.elnerex.mapi.core.api.response.result.TunnelResponse;
import eu.elnerex.mapi.core.api.response.result.privateData.DefaultPrivateData;
import eu.elnerex.mapi.core.api.response.result.privateData.PrivateDataResponse;
import eu.elnerex.mapi.core.payment.AuthorisationResponse;
import eu.elnerex.mapi.core.payment.CardCircuits;
import eu.elnerex.mapi.core.payment.FlexoParameter;
import eu.elnerex.mapi.core.payment.OriginalHeader;
import eu.elnerex.mapi.core.payment.preAuthorisation.PreAuthReferenceRequest;
import eu.elnerex.mapi.core.requests.ResultState;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The fields shared by every result handed to a delegate. Subclasses in core.payment fill them
 * directly; everyone else reads and writes them through the fluent accessors.
 */
@Getter
@Setter
@ToString
@Accessors(fluent = true, chain = true)
public class Result {

    /**
     * The outcome of the request. The example payment program reads it from the result attached to
     * a failed Error.
     */
    protected ResultState state;
    /**
     * errorCode and errorText carry the terminal's error details and stay null on a result that
     * has none.
     */
    protected String errorCode;
    protected String errorText;
    protected String terminalId;
    protected String timestamp;
    protected String requestId;
    protected RequestType requestType;
    protected TerminalConfiguration terminalConfiguration;
    protected TransactionOverview transactionOverview;
    protected List<String> oamServerApplications;
    protected List<CardCircuits> cardCircuits;
    protected List<RequestType> requestTypes;
    /**
     * Boxed, so null means the terminal did not say, which differs from false.
     */
    protected Boolean cashbackPossible;
    protected ReconciliationResponse reconciliationResponse;
    protected PasswordLevel passwordLevel;
    protected PasswordCheck passwordCheck;
    protected ElmeVersionInfo elmeVersionInfo;
    protected Boolean merchantReferenceNumber;
    protected Boolean regularCustomer;
    protected DisplayResponse displayResponse;
    /**
     * The fluent accessors keep the field name, so they are eReceiptUrl() and eReceiptUrl(String).
     */
    protected String eReceiptUrl;
    protected List<OpenPreAuthorisation> openPreAuthorisations;
    protected List<String> accounts;
    protected AuthorisationResponse authorisationResponse;
    protected String cardLanguageCode;
    protected List<FlexoParameter> flexoParameters;
    protected TunnelResponse tunnelResponse;
    protected TokenItem tokenItem;
    protected Flexo flexoResponse;
    /**
     * Three separate private-data fields coexist: this list, privateData and
     * privateDataKeyValuePairs. A reader must check the one its flow fills.
     */
    protected List<DefaultPrivateData> privateDataResponse;
    protected OriginalHeader originalHeader;
    protected String challengeUrl;
    protected BigInteger trackingId;
    protected ProcessState processState;
    protected SetupStatusResultState setupStatusResultState;
    /**
     * Set only when a decline carries diagnosis details. Otherwise it stays null.
     */
    protected TransactionDeclineInformation transactionDeclineInformation;
    protected TrackingToken trackingToken;
    protected AgeVerification ageVerification;
    protected String hashData;
    protected PreAuthReferenceRequest preAuthReference;
    protected String hostCorrelationID;
    protected String posCorrelationID;
    protected List<PrivateDataResponse> privateData;
    /**
     * A plain map with no defined order or copy rules. Callers that keep it should not assume it
     * is immutable.
     */
    protected Map<String, String> privateDataKeyValuePairs;
}

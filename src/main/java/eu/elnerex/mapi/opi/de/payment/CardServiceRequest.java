/*
 * Builds the XML card service requests sent to a payment terminal, with one static factory per
 * operation. Most payment factories go through buildPaymentRequest, which copies values from the
 * Payment and ExternalTerminal into POS data, private data, merchandise data and card-read
 * builders and hands them to the nested Builder. Some factories then add an original transaction,
 * card circuits or card value, and sale replaces the POS data afterwards. Abort, repeat, ticket
 * reprint and card read assemble smaller requests with a generated id. Every factory turns
 * SocketMode.SINGLE into the tunnel-callback value "true" and any other mode into "false", and the
 * fields are serialized with Simple XML annotations.
 */
package eu.elnerex.mapi.opi.de.payment;

import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.api.request.CardReadRequest;
import eu.elnerex.mapi.core.api.request.RetrieveLastTicketRequest;
import eu.elnerex.mapi.core.api.response.result.NFCData;
import eu.elnerex.mapi.core.api.response.result.privateData.AdditionalReceiptText;
import eu.elnerex.mapi.core.api.response.result.privateData.CardCircuitCollection;
import eu.elnerex.mapi.core.api.response.result.privateData.CardRead;
import eu.elnerex.mapi.core.api.response.result.privateData.DefaultPrivateData;
import eu.elnerex.mapi.core.api.response.result.privateData.ExternalTransaction;
import eu.elnerex.mapi.core.api.response.result.privateData.MerchandiseDataContainer;
import eu.elnerex.mapi.core.payment.CardCircuit;
import eu.elnerex.mapi.core.payment.CardCircuitStateType;
import eu.elnerex.mapi.core.payment.Money;
import eu.elnerex.mapi.core.payment.Payment;
import eu.elnerex.mapi.core.payment.SocketMode;
import eu.elnerex.mapi.core.payment.receipt.AdditionalReceiptTextRequest;
import eu.elnerex.mapi.core.terminal.EaaMode;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.util.Id;

import hidden.org.apache.commons.lang3.ObjectUtils;
import hidden.org.apache.commons.lang3.StringUtils;
import hidden.org.simpleframework.xml.Element;
import hidden.org.simpleframework.xml.Root;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * This class contains all messages for the POI API Card Service Interface
 */
@Root(name = "CardServiceRequest")
public class CardServiceRequest extends Request {
    /**
     * Builds a card payment and then rebuilds its POS data. A fresh EAA-aware builder takes the
     * timestamp and merchant reference from the POS data that buildPaymentRequest produced, adds
     * the sale-only values below, and replaces the earlier object at the end. Any POS field must
     * therefore be copied into this builder to survive.
     */
    public static CardServiceRequest sale(Payment payment, String workstationId, boolean usePreSelectedCard, SocketMode socketMode, ExternalTerminal terminal) {
        CardServiceRequest request = buildPaymentRequest(payment, workstationId, socketMode, terminal, RequestType.CARD_PAYMENT);

        final POSData.POSDataBuilder posDataBuilder = posDataBuilderWithEaaData(terminal)
                .timestamp(request.posData.getTimestamp())
                .merchantReference(request.posData.getMerchantReference());

        // The pre-selected card flag is only ever set to true; when the argument is false the
        // builder is left untouched.
        if (usePreSelectedCard) {
            posDataBuilder.usePreSelectedCard(true);
        }

        // Tip and cash-back are sent as their raw Money values and are left out entirely when the
        // payment has none.
        Money tipAmount = payment.tipAmount();
        if (tipAmount != null) {
            posDataBuilder.tipAmount(tipAmount.value());
        }

        Money cashBackAmount = payment.cashBackAmount();
        if (cashBackAmount != null) {
            posDataBuilder.cashBackAmount(cashBackAmount.value());
        }

        // This is needed again because the builder from buildPaymentRequest, which already held
        // the language code, is discarded.
        if (terminal.languageCode() != null) {
            posDataBuilder.languageCode(terminal.languageCode().value());
        }

        if (payment.cardCircuitCollectionRequest() != null && payment.cardCircuitCollectionRequest().cardCircuitState() != null) {
            // A non-empty enum circuit list wins over the raw string collection. As in account
            // verification, nothing is added when the state is null.
            if (!ObjectUtils.isEmpty(payment.cardCircuitCollectionRequest().cardCircuits())) {
                // Each CardCircuit enum is converted with toString, and the circuit state travels
                // beside the list as a string.
                request.cardCircuitCollection = new CardCircuitCollection(payment.cardCircuitCollectionRequest().
                        cardCircuits().
                        stream().
                        map(CardCircuit::toString).
                        collect(Collectors.toList()),
                        payment.cardCircuitCollectionRequest().cardCircuitState().toString());
            } else if (!ObjectUtils.isEmpty(payment.cardCircuitCollectionRequest().cardCircuitCollection())) {
                // This fallback runs only when the enum list is null or empty. Account
                // verification checks these two sources in the opposite order and uses the state's
                // name() rather than toString().
                request.cardCircuitCollection = new CardCircuitCollection(payment.cardCircuitCollectionRequest().cardCircuitCollection(),
                        payment.cardCircuitCollectionRequest().cardCircuitState().toString());
            }
        }

        // When card details are supplied, a CardValue is built with true as its first argument,
        // the PAN, CVV2 and expiry date, and the four positions between CVV2 and expiry left null.
        if (payment.cardInformation() != null) {
            request.cardValue = new CardValue(true,
                    payment.cardInformation().cardPan(),
                    payment.cardInformation().cvv2(),
                    null,
                    null,
                    null,
                    null,
                    payment.cardInformation().expiryDate());
        }

        // This must come last, after every sale-specific value has been added to the new builder.
        request.posData = posDataBuilder.build();
        return request;
    }

    /**
     * The refund type unlocks the tokenization fields, hash data and account branches in
     * buildPaymentRequest.
     */
    public static CardServiceRequest refund(Payment payment, String workstationId, SocketMode socketMode, ExternalTerminal terminal) {
        return buildPaymentRequest(payment, workstationId, socketMode, terminal, RequestType.PAYMENT_REFUND);
    }

    /**
     * Differs from a plain build only in its request type, which allows the payment's account to
     * be included.
     */
    public static CardServiceRequest authorisationByVoice(Payment payment, String workstationId, SocketMode socketMode, ExternalTerminal terminal) {
        return buildPaymentRequest(payment, workstationId, socketMode, terminal, RequestType.AUTHORISATION_BY_VOICE);
    }

    /**
     * Gift card balance gets only the generic payment fields, because none of the type-gated
     * branches in buildPaymentRequest matches this type.
     */
    public static CardServiceRequest giftCardBalance(Payment payment, String workstationId, SocketMode socketMode, ExternalTerminal terminal) {
        return buildPaymentRequest(payment, workstationId, socketMode, terminal, RequestType.GIFT_CARD_BALANCE);
    }

    /**
     * Gift card activation gets only the generic payment fields, as with balance.
     */
    public static CardServiceRequest giftCardActivation(Payment payment, String workstationId, SocketMode socketMode, ExternalTerminal terminal) {
        return buildPaymentRequest(payment, workstationId, socketMode, terminal, RequestType.GIFT_CARD_ACTIVATION);
    }

    /**
     * Adds card circuits after the common build. Here the raw string collection takes priority
     * over the enum list. Nothing is attached when the state is missing or both sources are empty.
     */
    public static CardServiceRequest accountVerification(Payment payment, String workstationId, SocketMode socketMode, ExternalTerminal terminal) {
        CardServiceRequest cardServiceRequest = buildPaymentRequest(payment, workstationId, socketMode, terminal, RequestType.ACCOUNT_VERIFICATION);
        if (payment.cardCircuitCollectionRequest() != null && payment.cardCircuitCollectionRequest().cardCircuitState() != null) {
            if (ObjectUtils.isNotEmpty(payment.cardCircuitCollectionRequest().cardCircuitCollection())) {
                cardServiceRequest.cardCircuitCollection = new CardCircuitCollection(payment.cardCircuitCollectionRequest().cardCircuitCollection(), payment.cardCircuitCollectionRequest().cardCircuitState().name());
            } else if (ObjectUtils.isNotEmpty(payment.cardCircuitCollectionRequest().cardCircuits())) {
                cardServiceRequest.cardCircuitCollection = new CardCircuitCollection(payment.cardCircuitCollectionRequest().cardCircuits().stream()
                        .map(Enum::toString)
                        .collect(Collectors.toList()), payment.cardCircuitCollectionRequest().cardCircuitState().name());
            }
        }

        return cardServiceRequest;
    }

    public static CardServiceRequest reversal(Payment payment, String workstationId, SocketMode socketMode, ExternalTerminal terminal) {
        CardServiceRequest cardServiceRequest = buildPaymentRequest(payment, workstationId, socketMode, terminal, RequestType.PAYMENT_REVERSAL);
        // The original transaction element exists whenever either identifier is present, which
        // keeps the stan and aid calls below from reaching a null field.
        if (ObjectUtils.isNotEmpty(payment.transactionId()) || ObjectUtils.isNotEmpty(payment.approvalCode())) {
            cardServiceRequest.originalTransaction = new OriginalTransaction();
        }
        if (ObjectUtils.isNotEmpty(payment.transactionId())) {
            cardServiceRequest.originalTransaction.stan(payment.transactionId());
        }
        // When both an original request type and an approval code are present, the code is sent in
        // private data as an ExternalTransaction instead of the aid. If no transactionId was
        // given, the OriginalTransaction element then stays present but empty.
        if (ObjectUtils.isNotEmpty(payment.originalTransactionRequestType()) && ObjectUtils.isNotEmpty(payment.approvalCode())) {
            cardServiceRequest.privateData.externalTransaction(new ExternalTransaction(payment.approvalCode(), payment.originalTransactionRequestType().value()));
        } else if (ObjectUtils.isNotEmpty(payment.approvalCode())) {
            cardServiceRequest.originalTransaction.aid(payment.approvalCode());
        }
        return cardServiceRequest;
    }

    /**
     * Preauthorization carries the tokenization fields but, unlike the extended variant, no
     * reference to an earlier transaction.
     */
    public static CardServiceRequest preauthorization(Payment payment, String workstationId, SocketMode socketMode, ExternalTerminal terminal) {
        return buildPaymentRequest(payment, workstationId, socketMode, terminal, RequestType.CARD_PREAUTHORIZATION);
    }

    /**
     * Links the new request to an earlier transaction through its stan and approval code, when
     * either is known.
     */
    public static CardServiceRequest extendedPreauthorization(Payment payment, String workstationId, SocketMode socketMode, ExternalTerminal terminal) {
        CardServiceRequest request = buildPaymentRequest(payment, workstationId, socketMode, terminal, RequestType.CARD_EXTENDED_PREAUTHORIZATION);
        addOriginalTransactionToRequest(request, payment);
        return request;
    }

    /**
     * Same linking as the extended preauthorization, under the financial advice type.
     */
    public static CardServiceRequest financialAdvice(Payment payment, String workstationId, SocketMode socketMode, ExternalTerminal terminal) {
        CardServiceRequest request = buildPaymentRequest(payment, workstationId, socketMode, terminal, RequestType.FINANCIAL_ADVICE);
        addOriginalTransactionToRequest(request, payment);
        return request;
    }

    /**
     * Same linking to an earlier transaction, under the extended financial advice type.
     */
    public static CardServiceRequest extendedFinancialAdvice(Payment payment, String workstationId, SocketMode socketMode, ExternalTerminal terminal) {
        CardServiceRequest request = buildPaymentRequest(payment, workstationId, socketMode, terminal, RequestType.EXTENDED_FINANCIAL_ADVICE);
        addOriginalTransactionToRequest(request, payment);
        return request;
    }

    /**
     * Requests a payment limited to exactly one circuit, always marked ACCEPTED. It relies on the
     * no-argument CardCircuitCollection supplying a list that accepts add. Unlike sale, no tip,
     * cash-back or card value is added.
     */
    public static CardServiceRequest cardCircuit(Payment payment, CardCircuit cardCircuit, String workstationId, SocketMode socketMode, ExternalTerminal terminal) {
        CardServiceRequest request = buildPaymentRequest(payment, workstationId, socketMode, terminal, RequestType.CARD_PAYMENT);
        request.cardCircuitCollection = new CardCircuitCollection();
        request.cardCircuitCollection.cardCircuits.add(cardCircuit.toString());
        request.cardCircuitCollection.cardCircuitState = CardCircuitStateType.ACCEPTED.toString();
        return request;
    }

    /**
     * Builds an abort with no payment data. Only the language code and password level come from
     * the terminal, no EAA data is added, and the request id is generated rather than taken from a
     * payment.
     */
    public static CardServiceRequest abort(String workstationId, SocketMode socketMode, ExternalTerminal terminal) {
        final POSData.POSDataBuilder posDataBuilder = POSData.builder();
        DefaultPrivateData.DefaultPrivateDataBuilder privateDataBuilder = DefaultPrivateData.builder();
        if (terminal.languageCode() != null) {
            posDataBuilder.languageCode(terminal.languageCode().value());
        }

        addPasswordLevelToPrivateData(privateDataBuilder, terminal);

        return newBuilder()
                .workstationId(workstationId)
                .requestType(RequestType.ABORT_REQUEST)
                .posData(posDataBuilder.build())
                .requestId(Id.generate())
                .privateData(privateDataBuilder.build()).
                elmeTunnelCallback(SocketMode.SINGLE.equals(socketMode) ? "true" : "false")
                .build();
    }

    /**
     * Sends an empty POSData and only the password level; the terminal's language, EAA and email
     * settings are not included.
     */
    public static CardServiceRequest repeatLastMessage(String workstationId, SocketMode socketMode, ExternalTerminal terminal) {
        DefaultPrivateData.DefaultPrivateDataBuilder privateDataBuilder = DefaultPrivateData.builder();
        addPasswordLevelToPrivateData(privateDataBuilder, terminal);
        return newBuilder()
                .requestType(RequestType.REPEAT_LAST_MESSAGE)
                .workstationId(workstationId)
                .elmeTunnelCallback(SocketMode.SINGLE.equals(socketMode) ? "true" : "false")
                .posData(new POSData())
                .requestId(Id.generate())
                .privateData(privateDataBuilder.build())
                .build();
    }

    /**
     * Asks for a ticket reprint identified only by the STAN in the retrieve request. Unlike
     * addOriginalTransactionToRequest, the original transaction element is created
     * unconditionally, even when that STAN is empty.
     */
    public static CardServiceRequest retrieveLastTicket(String workstationId, SocketMode socketMode, ExternalTerminal terminal, RetrieveLastTicketRequest retrieveLastTicketRequest) {
        DefaultPrivateData.DefaultPrivateDataBuilder privateDataBuilder = DefaultPrivateData.builder();
        if (StringUtils.isNotEmpty(terminal.merchantEmailAddress())) {
            privateDataBuilder.merchantEmailAddress(terminal.merchantEmailAddress());
        }
        if (StringUtils.isNotEmpty(terminal.customerEmailAddress())) {
            privateDataBuilder.customerEmailAddress(terminal.customerEmailAddress());
        }
        addPasswordLevelToPrivateData(privateDataBuilder, terminal);
        CardServiceRequest request = newBuilder().
                requestType(RequestType.TICKET_REPRINT).
                elmeTunnelCallback(SocketMode.SINGLE.equals(socketMode) ? "true" : "false").
                posData(new POSData()).
                requestId(Id.generate()).
                workstationId(workstationId).
                privateData(privateDataBuilder.build()).build();

        request.originalTransaction = new OriginalTransaction();
        request.originalTransaction.stan(retrieveLastTicketRequest.paymentSTAN());
        return request;
    }

    /**
     * Built through the private constructor rather than the Builder, so every field, including POS
     * data and the generated request id, is assigned by hand below; no amount is set.
     */
    public static CardServiceRequest cardRead(String workstationId, SocketMode mode, ExternalTerminal terminal,
                                              CardReadRequest cardReadRequest) {
        CardServiceRequest request = new CardServiceRequest();
        POSData.POSDataBuilder posDataBuilder = posDataBuilderWithEaaData(terminal);
        CardRead.CardReadBuilder cardReadBuilder = CardRead.builder();
        DefaultPrivateData.DefaultPrivateDataBuilder privateDataBuilder = privateDataBuilderWithEaaData(terminal);
        if (terminal.languageCode() != null) {
            posDataBuilder.languageCode(terminal.languageCode().value());
        }
        request.requestType = RequestType.CARD_READ;
        request.elmeTunnelCallback = SocketMode.SINGLE.equals(mode) ? "true" : "false";
        // All three read interfaces are always enabled; the card read request can only add NFC,
        // age, hash and salt options, not narrow the interfaces.
        cardReadBuilder.contactless(true).magneticStripe(true).chip(true);
        if (cardReadRequest.readMifareUID()) {
            privateDataBuilder.nfcData(new NFCData(true));
        }
        // Both the age verification object and its value must be non-empty, so an age verification
        // with an empty value is not sent.
        if (!ObjectUtils.isEmpty(cardReadRequest.ageVerification()) && !ObjectUtils.isEmpty(cardReadRequest.ageVerification().value())) {
            privateDataBuilder.ageVerification(cardReadRequest.ageVerification());
        }
        if (cardReadRequest.hashAlgorithm() != null) {
            cardReadBuilder.hashAlgorithm(cardReadRequest.hashAlgorithm().value());
        }
        if (StringUtils.isNotEmpty(cardReadRequest.customerSaltIndex())) {
            cardReadBuilder.customerSaltIndex(cardReadRequest.customerSaltIndex());
        }
        addPasswordLevelToPrivateData(privateDataBuilder, terminal);
        // The card read block is attached only now, after the hash algorithm and salt index have
        // been collected.
        request.privateData = privateDataBuilder.cardRead(cardReadBuilder.build()).build();
        request.workstationId = workstationId;
        request.posData = posDataBuilder.build();
        request.requestId = Id.generate();
        return request;
    }

    /**
     * Shared core of the payment factories. Each optional input is copied only when present, and
     * several are gated by request type or payment type. The request id comes from the payment,
     * unlike the generated ids used by abort, repeat, reprint and card read.
     */
    private static CardServiceRequest buildPaymentRequest(Payment payment, String workstationId, SocketMode socketMode, ExternalTerminal terminal, RequestType requestType) {
        final POSData.POSDataBuilder posDataBuilder = posDataBuilderWithEaaData(terminal);
        final DefaultPrivateData.DefaultPrivateDataBuilder privateDataBuilder = privateDataBuilderWithEaaData(terminal);
        final CardRead.CardReadBuilder cardReadBuilder = CardRead.builder();
        final MerchandiseDataContainer.MerchandiseDataContainerBuilder merchandiseDataContainerBuilder = MerchandiseDataContainer.builder();

        // Without a POS timestamp on the payment, the timestamp is left as the builder provides
        // it.
        if (StringUtils.isNotEmpty(payment.posTimestamp())) {
            posDataBuilder.timestamp(payment.posTimestamp());
        }
        if (terminal.languageCode() != null) {
            posDataBuilder.languageCode(terminal.languageCode().value());
        }
        // Passed unconditionally, so a null last receipt number is forwarded as is.
        privateDataBuilder.lastReceiptNumber(payment.lastReceiptNumber());
        // The merchant reference goes into the merchandise data container, not into POS data, and
        // its identifier becomes the merchandise tag.
        if (StringUtils.isNotEmpty(payment.merchantReference())) {
            merchandiseDataContainerBuilder.merchandiseData(payment.merchantReference());
        }
        if (StringUtils.isNotEmpty(payment.merchantReferenceIdentifier())) {
            merchandiseDataContainerBuilder.merchandiseTag(payment.merchantReferenceIdentifier());
        }
        if (StringUtils.isNotEmpty(payment.additionalHostData())) {
            privateDataBuilder.additionalHostData(payment.additionalHostData());
        }
        if (StringUtils.isNotEmpty(payment.voiceReferralAID())) {
            privateDataBuilder.voiceReferralAID(payment.voiceReferralAID());
        }
        if (StringUtils.isNotEmpty(terminal.merchantEmailAddress())) {
            privateDataBuilder.merchantEmailAddress(terminal.merchantEmailAddress());
        }
        if (StringUtils.isNotEmpty(terminal.customerEmailAddress())) {
            privateDataBuilder.customerEmailAddress(terminal.customerEmailAddress());
        }
        // Each receipt text request becomes one entry. Its lines are joined with newlines, so
        // lines "Thanks" and "Visit again" become "Thanks\nVisit again", and its target device is
        // sent by description. An empty list is treated like null.
        if (payment.additionalReceiptTextRequestList() != null && payment.additionalReceiptTextRequestList().size() != 0) {
            privateDataBuilder.additionalText(
                    payment.additionalReceiptTextRequestList().stream()
                            .map(additionalTextRequest ->
                                    AdditionalReceiptText.builder().
                                            text(additionalTextRequest.text().
                                                    stream().collect(Collectors.joining("\n"))).
                                            deviceTarget(additionalTextRequest.receiptDeviceTarget().description()).
                                            build()
                            ).
                            collect(Collectors.toList()));
        }
        if (StringUtils.isNotEmpty(payment.paymentCorrelationId())) {
            privateDataBuilder.paymentCorrelationId(payment.paymentCorrelationId());
        }
        // Partial approval is forwarded only for SALE and PREAUTHORIZATION payments, and only when
        // the terminal setting is present. For any other payment type, the terminal flag is
        // ignored.
        if (ObjectUtils.isNotEmpty(terminal.partialApprovalAllowed()) &&
                PAYMENT_TYPES_SUPPORTING_PARTIAL_APPROVAL.contains(payment.type())) {
            privateDataBuilder.partialApprovalAllowed(terminal.partialApprovalAllowed());
        }

        if (payment.sendDigitalReceiptURL() != null) {
            privateDataBuilder.sendDigitalReceiptURL(payment.sendDigitalReceiptURL());
        }

        if (payment.receiptMode() != null) {
            privateDataBuilder.receiptMode(payment.receiptMode().name());
        }

        // The terminal's receipt mode is handed to the builder after the payment's, so when both
        // exist the terminal value is the last one supplied.
        if (terminal.receiptMode() != null) {
            privateDataBuilder.receiptMode(terminal.receiptMode().name());
        }

        // Age verification is sent only with card payments and needs both the object and its value
        // to be non-empty.
        if (RequestType.CARD_PAYMENT.equals(requestType) && ObjectUtils.isNotEmpty(payment.ageVerification()) && ObjectUtils.isNotEmpty(payment.ageVerification().value())) {
            privateDataBuilder.ageVerification(payment.ageVerification());
        }

        // These request types may carry a hash algorithm and customer salt index for card
        // tokenization: payment, refund and preauthorization.
        var tokenizationCompatibleRequestTypes = RequestType.CARD_PAYMENT.equals(requestType) || RequestType.PAYMENT_REFUND.equals(requestType) ||
                RequestType.CARD_PREAUTHORIZATION.equals(requestType);

        if (tokenizationCompatibleRequestTypes && ObjectUtils.isNotEmpty(payment.hashAlgorithm())) {
            cardReadBuilder.hashAlgorithm(payment.hashAlgorithm().value());
        }

        if (tokenizationCompatibleRequestTypes && ObjectUtils.isNotEmpty(payment.customerSaltIndex())) {
            cardReadBuilder.customerSaltIndex(payment.customerSaltIndex());
        }

        // Hash data itself is sent only with refunds.
        if (RequestType.PAYMENT_REFUND.equals(requestType) && ObjectUtils.isNotEmpty(payment.hashData())) {
            privateDataBuilder.hashData(payment.hashData());
        }

        // The single account is wrapped in a one-element list for these four request types.
        if(ObjectUtils.isNotEmpty(payment.account()) &&
                (RequestType.CARD_PAYMENT.equals(requestType) || RequestType.PAYMENT_REFUND.equals(requestType) || RequestType.TIP.equals(requestType) || RequestType.AUTHORISATION_BY_VOICE.equals(requestType))) {
            privateDataBuilder.accounts(List.of(payment.account()));
        }

        // The cofrtf value is sent by its enum name, and only for card payments and account
        // verification.
        if(ObjectUtils.isNotEmpty(payment.cofrtf()) && (RequestType.CARD_PAYMENT.equals(requestType) || RequestType.ACCOUNT_VERIFICATION.equals(requestType))) {
            privateDataBuilder.cofrtf(payment.cofrtf().name());
        }

        // The password level is added after all payment-specific private data.
        addPasswordLevelToPrivateData(privateDataBuilder, terminal);

        // The merchandise and card-read blocks are always attached, even when their builders
        // received no values.
        return newBuilder().
                requestType(requestType).
                amount(payment.amount()).
                workstationId(workstationId).
                posData(posDataBuilder.build()).
                privateData(privateDataBuilder.
                        merchandiseDataContainer(merchandiseDataContainerBuilder.build()).
                        cardRead(cardReadBuilder.build()).
                        build()).
                elmeTunnelCallback(SocketMode.SINGLE.equals(socketMode) ? "true" : "false").
                requestId(payment.requestId()).
                build();
    }

    @Override
    public String toString() {
        // Uses the label CardPaymentRequest for every request type and reads the amount and
        // currency from totalAmount.
        return "CardPaymentRequest{" +
                "posData=" + posData +
                ", requestType=" + requestType +
                ", requestId=" + requestId +
                ", value=" + totalAmount.amount() +
                ", currency=" + totalAmount.currency() +
                '}';
    }

    /**
     * Optional element that points at an earlier transaction. It is set by reversal, extended
     * preauthorization, both advice types and ticket reprint.
     */
    @Element(name = "OriginalTransaction", required = false)
    protected OriginalTransaction originalTransaction;

    /**
     * Optional circuit list plus a state string, set by sale, account verification and
     * cardCircuit.
     */
    @Element(name = "CardCircuitCollection", required = false)
    protected CardCircuitCollection cardCircuitCollection;

    /**
     * Optional card-not-present data, set only by sale.
     */
    @Element(name = "CardValue", required = false)
    protected CardValue cardValue;

    /**
     * Defaults to card payment; each factory replaces this, either through Builder.requestType or
     * directly.
     */
    private CardServiceRequest() {
        this.requestType = RequestType.CARD_PAYMENT;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Fluent builder over a new instance. Setters such as workstationId, amount and privateData
     * come from the parent Request.Builder, and this class adds only requestType and requestId.
     */
    public static class Builder extends Request.Builder<Builder, CardServiceRequest> {
        public Builder() {
            super(new CardServiceRequest());
        }

        public Builder requestType(RequestType requestType) {
            instance.requestType = requestType;
            return this;
        }


        public Builder requestId(String requestId) {
            instance.requestId = requestId;
            return this;
        }

        /**
         * Fills in an empty POSData when none was set, then clears the held instance. A builder
         * therefore produces exactly one request, and later calls on it would dereference null.
         */
        public CardServiceRequest build() {
            if (instance.posData == null) {
                instance.posData = new POSData();
            }
            final CardServiceRequest result = instance;
            instance = null;
            return result;
        }
    }

    /**
     * Returns the id that buildPaymentRequest copies from the payment or that the other factories
     * generate.
     */
    public String requestId() {
        return requestId;
    }

    /**
     * Used by every factory; nothing is added when the terminal has no password level.
     */
    private static void addPasswordLevelToPrivateData(DefaultPrivateData.DefaultPrivateDataBuilder privateDataBuilder, ExternalTerminal externalTerminal) {
        if (externalTerminal.passwordLevel() != null) {
            privateDataBuilder.passwordLevel(externalTerminal.passwordLevel().value());
        }
    }

    /**
     * Unlike reversal, the approval code always goes into the aid here and never into an
     * ExternalTransaction. The creation guard ensures the element exists before stan or aid is
     * set.
     */
    private static void addOriginalTransactionToRequest(CardServiceRequest request, Payment payment) {
        if (ObjectUtils.isNotEmpty(payment.transactionId()) || ObjectUtils.isNotEmpty(payment.approvalCode())) {
            request.originalTransaction = new OriginalTransaction();
        }
        if (ObjectUtils.isNotEmpty(payment.transactionId())) {
            request.originalTransaction.stan(payment.transactionId());
        }
        if (ObjectUtils.isNotEmpty(payment.approvalCode())) {
            request.originalTransaction.aid(payment.approvalCode());
        }
    }

    /**
     * A blank start-EAA value, such as "  ", becomes null, so blank and missing settings look the
     * same in the POS data.
     */
    private static POSData.POSDataBuilder posDataBuilderWithEaaData(ExternalTerminal terminal) {
        EaaMode eaaMode = eaaModeOf(terminal);
        return POSData.builder().startEaaMode(eaaMode == null ? null : StringUtils.defaultIfBlank(eaaMode.startEaaMode(), null));
    }

    /**
     * Without an EAA mode this returns a plain builder. Otherwise a blank audio device becomes
     * null, while the audio volume is copied unchanged.
     */
    private static DefaultPrivateData.DefaultPrivateDataBuilder privateDataBuilderWithEaaData(ExternalTerminal terminal) {
        EaaMode eaaMode = eaaModeOf(terminal);
        if (eaaMode == null) {
            return DefaultPrivateData.builder();
        }

        return DefaultPrivateData.builder()
                .audioDevice(StringUtils.defaultIfBlank(eaaMode.audioDevice(), null))
                .audioVolume(eaaMode.audioVolume());
    }

    /**
     * A null terminal yields null, which both EAA helpers treat as having no EAA data.
     */
    private static EaaMode eaaModeOf(ExternalTerminal terminal) {
        return terminal == null ? null : terminal.eaaMode();
    }

    /**
     * Immutable set that buildPaymentRequest checks to decide whether the terminal's
     * partial-approval flag is forwarded.
     */
    private static final Set<Payment.Type> PAYMENT_TYPES_SUPPORTING_PARTIAL_APPROVAL =
            Set.of(Payment.Type.SALE, Payment.Type.PREAUTHORIZATION);
}

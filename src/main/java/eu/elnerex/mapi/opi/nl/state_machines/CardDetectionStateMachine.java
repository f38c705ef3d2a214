/*
 * Builds a card-detection request for the terminal from an optional CardDetectionRequest, and
 * turns the terminal's reply into an administration Result. The Builder stores the
 * CardDetectionRequest in the machine before it runs, and getServiceRequest reads it to fill
 * private data, the total amount and flags on the context's shared POS data. When a response
 * arrives, one of the two converters logs the terminal action and builds the Result. Signature and
 * identification checks read nested fields of the response, and a missing value counts as false.
 */
package eu.elnerex.mapi.opi.nl.state_machines;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.api.request.CardDetectionRequest;
import eu.elnerex.mapi.core.api.request.TokenItem;
import eu.elnerex.mapi.core.api.response.result.TrackingToken;
import eu.elnerex.mapi.core.payment.FlexoParameter;
import eu.elnerex.mapi.core.payment.preAuthorisation.Environment;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.core.util.Id;
import eu.elnerex.mapi.core.util.LogRequest;
import eu.elnerex.mapi.core.util.LogStatus;
import eu.elnerex.mapi.core.util.LogType;
import eu.elnerex.mapi.opi.core.shared_transfer_objects.PrivateData;
import eu.elnerex.mapi.opi.nl.domain.Result;
import eu.elnerex.mapi.opi.nl.property_resolver.PropertyExpression;
import eu.elnerex.mapi.opi.nl.property_resolver.PropertyResolver;
import eu.elnerex.mapi.opi.nl.transfer_objects.AbstractServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.CardServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.CardServiceResponse;
import eu.elnerex.mapi.opi.nl.transfer_objects.Tender;
import eu.elnerex.mapi.opi.nl.transfer_objects.TextLine;
import eu.elnerex.mapi.opi.nl.transfer_objects.TotalAmount;

import hidden.org.apache.commons.lang3.ObjectUtils;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class CardDetectionStateMachine
    extends AbstractOpiNlStateMachine<CardDetectionStateMachine, CardServiceResponse> {

    /**
     * Set only through Builder.cardDetectionRequest; it may stay null, and then defaults are used
     * for the request id and private data.
     */
    private CardDetectionRequest cardDetectionRequest;
    /**
     * Assigned only inside getServiceRequest and only when cardDetectionRequest is present, so
     * without a request the built CardServiceRequest carries a null total amount.
     */
    private TotalAmount totalAmount;

    @Override
    protected boolean includeEaaData() {
        return true;
    }

    @Override
    protected AbstractServiceRequest getServiceRequest(OpiNlStateMachineContext context) {

        PrivateData.PrivateDataBuilder privateDataBuilder = PrivateData.builder();

        if (ObjectUtils.isNotEmpty(context().terminal().terminalDisplayText())) {
            privateDataBuilder.terminalDisplayText(context().terminal().terminalDisplayText());
        }
        // requestToken is a Boolean, so it is checked for presence before it is unboxed in the
        // condition, which would otherwise throw on null.
        if (ObjectUtils.isNotEmpty(context().terminal())
                && ObjectUtils.isNotEmpty(context().terminal().requestToken())
                && context().terminal().requestToken()) {
            // This changes the context's shared POS data rather than a copy, so the flag also
            // travels in the posData passed to the request below.
            context().posData().requestToken(true);
        }

        if (ObjectUtils.isNotEmpty(cardDetectionRequest)) {

            // The environment falls back to EVCHARGING when the request names none.
            privateDataBuilder.environment(ObjectUtils.isNotEmpty(cardDetectionRequest.environment())
                    ? cardDetectionRequest.environment().value
                    : Environment.EVCHARGING.value);

            // The token item built from the purpose always uses the secretID "Default".
            if (ObjectUtils.isNotEmpty(cardDetectionRequest.tokenPurpose())) {
                privateDataBuilder
                        .tokenItem(TokenItem.builder()
                                .tokenPurpose(cardDetectionRequest.tokenPurpose().getValue())
                                .secretID("Default")
                                .build());
            }

            // If the amount, its value or its currency is missing, the total falls back to EUR
            // 0.00. For example, an amount of 12.50 in US dollars gives TotalAmount("USD", 12.50).
            if (ObjectUtils.isEmpty(cardDetectionRequest.amount())
                || ObjectUtils.isEmpty(cardDetectionRequest.amount().value())
                || ObjectUtils.isEmpty(cardDetectionRequest.amount().currency())) {
                totalAmount = new TotalAmount("EUR", new BigDecimal("0.00"));
            } else {
                totalAmount = new TotalAmount(
                        cardDetectionRequest.amount().currency().getCurrencyCode(),
                        cardDetectionRequest.amount().value());
            }
            // Both flexo and card tunnel also switch on requestTransactionInformation, so either
            // flag alone is enough to ask for transaction information.
            if (cardDetectionRequest.includeFlexo()) {
                context().posData()
                        .includeFlexo(true)
                        .requestTransactionInformation(true);
            }
            if (cardDetectionRequest.includeCardTunnel()) {
                context().posData()
                        .includeCardTunnel(true)
                        .requestTransactionInformation(true);
            }

            // This is set after the purpose-derived token item, so it is the last token item given
            // to the builder.
            if (cardDetectionRequest.tokenItem() != null) {
                privateDataBuilder.tokenItem(cardDetectionRequest.tokenItem());
            }
        }

        // A request id from the caller is reused; otherwise a fresh one comes from Id.generate().
        return CardServiceRequest.builder()
                .requestId(ObjectUtils.isNotEmpty(cardDetectionRequest) && ObjectUtils.isNotEmpty(cardDetectionRequest.requestId())
                        ? cardDetectionRequest.requestId()
                        : Id.generate())
                .requestType(RequestType.CARD_DETECTION.value())
                .totalAmount(totalAmount)
                .workstationId(context().workstationId())
                .posData(context.posData())
                .privateData(privateDataBuilder.build())
                .build();
    }

    @Override
    protected Class<CardServiceResponse> getServiceResponseClass() {
        return CardServiceResponse.class;
    }

    @Override
    protected boolean requestCustomerSignature(CardServiceResponse serviceResponse) {
        // The chain tender, then authorisation response, then flag is evaluated through
        // PropertyResolver, and an empty result becomes false. The two methods below follow the
        // same pattern.
        return PropertyResolver.resolve(new PropertyExpression<Boolean>() {

            @Override
            public Boolean execute() {
                return serviceResponse.tender().authorisationResponse().requestCustomerSignature();
            }
        }).orElse(Boolean.FALSE);
    }

    @Override
    protected boolean requestMerchantSignature(CardServiceResponse serviceResponse) {
        return PropertyResolver.resolve(new PropertyExpression<Boolean>() {

            @Override
            public Boolean execute() {
                return serviceResponse.tender().authorisationResponse().requestMerchantSignature();
            }
        }).orElse(Boolean.FALSE);
    }

    @Override
    protected boolean requestCustomerIdentification(CardServiceResponse serviceResponse) {
        return PropertyResolver.resolve(new PropertyExpression<Boolean>() {

            @Override
            public Boolean execute() {
                return serviceResponse.tender().authorisationResponse().requestCustomerIdentification();
            }
        }).orElse(Boolean.FALSE);
    }

    @Override
    protected void handleCustomerDisplay() {
        // Text goes to the customer display only when the device request asks for customer display
        // output.
        if (context().deviceRequest().hasCustomerDisplayOutput()) {
            context().delegate().showOnCustomerDisplay(
                    customerDisplayMainText(),
                    customerDisplaySubText());
        }
    }

    @Override
    protected void handleDisplayCashier() {
        // Explicit text lines and the processed cashier text are independent: both may be shown,
        // one after the other, through the delegate.
        if (ObjectUtils.isNotEmpty(context().deviceRequest().output())
                && ObjectUtils.isNotEmpty(context().deviceRequest().output().textLines())) {
            context().delegate()
                    .showTerminalOutputLines(context().deviceRequest()
                            .output()
                            .textLines()
                            .stream()
                            .map(TextLine::toCoreTextLine)
                            .collect(Collectors.toList()));
        }
        Optional<String> cashierDisplayText = processCashierDisplayOutputDeviceRequest();
        cashierDisplayText.ifPresent(
                t -> context().delegate().showTerminalOutput(Collections.singletonList(t)));

    }

    /**
     * Builds the success Result after logging the completed terminal action with the response's
     * overall result.
     */
    @Override
    protected Result convertServiceResponseToSuccessResult(CardServiceResponse serviceResponse) {
        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type("card detection")
                .protocol(context().terminal().terminalType().toString())
                .terminal_action_result(serviceResponse.overallResultType().value())
                .terminal_action_status(LogStatus.COMPLETED)
                .type(LogType.TERMINAL_ACTION)
                .build());
        TokenItem tokenItem = null;
        TrackingToken trackingToken = null;
        Tender tender = serviceResponse.tender();
        // The tracking token copies purpose and token from the returned token item. Both stay null
        // when the response has no private data or no token item in it.
        if (serviceResponse.privateData() != null && serviceResponse.privateData().tokenItem() != null) {
            tokenItem = serviceResponse.privateData().tokenItem();
            trackingToken = TrackingToken.builder()
                    .tokenPurpose(tokenItem.tokenPurpose())
                    .token(tokenItem.token())
                    .build();
        }
        // The flexo check reads the response stored in the context, not the serviceResponse
        // parameter, while the card UID is taken from the parameter.
        if (context().serviceResponse().flexo() != null) {
            context().delegate().cardUID(getCardUIDFromCardServiceResponse(serviceResponse));
        }

        // The same token item and its tracking token, or nulls, go into the result, together with
        // the flexo parameters from the stored response.
        return Result.builder()
                .requestId(serviceResponse.requestId())
                .initialiseAsAdministrationResult()
                .trackingToken(trackingToken)
                .authorisationResponse(tender.authorisationResponse())
                .cardLanguageCode(tender.languageCode())
                .withState(serviceResponse.overallResultType().value())
                .flexoParameters(getFlexoParameters())
                .withRequestType(serviceResponse.requestType())
                .tokenItem(tokenItem)
                .build();
    }

    /**
     * Maps each flexo param to a name/value FlexoParameter, in order. It returns null, not an
     * empty list, when there is no flexo block or it has no params.
     */
    private List<FlexoParameter> getFlexoParameters() {
        if (ObjectUtils.isNotEmpty(context().serviceResponse().flexo())
                && ObjectUtils.isNotEmpty(context().serviceResponse().flexo().param())) {
            return context().serviceResponse().flexo().param().stream()
                    .map(param -> new FlexoParameter(param.name(), param.value()))
                    .collect(Collectors.toList());
        }
        return null;
    }

    /**
     * Every failure is reported as TOKEN_ERROR with the response's state and request type, and no
     * request id or token data.
     */
    @Override
    protected Result convertServiceResponseToFailureResult(CardServiceResponse serviceResponse) {
        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type("card detection")
                .protocol(context().terminal().terminalType().toString())
                .terminal_action_result(serviceResponse.overallResultType().value())
                .terminal_action_status(LogStatus.COMPLETED)
                .type(LogType.TERMINAL_ACTION)
                .build());
        return Result.builder()
                .initialiseAsAdministrationResult()
                .withRequestType(serviceResponse.requestType())
                .withState(serviceResponse.overallResultType().value())
                .error(MAPIError.TOKEN_ERROR)
                .build();
    }

    /**
     * Creates the machine through createConstruction and lets callers attach the
     * CardDetectionRequest before the flow starts.
     */
    public static class Builder extends AbstractAdministrationFlowBuilder<
            CardDetectionStateMachine,
            CardDetectionStateMachine.Builder,
            CardServiceResponse> {

        @Override
        protected CardDetectionStateMachine createConstruction() {
            return new CardDetectionStateMachine();
        }

        public CardDetectionStateMachine.Builder cardDetectionRequest(
                CardDetectionRequest cardDetectionRequest) {
            construction.cardDetectionRequest = cardDetectionRequest;
            return this;
        }
    }

}

/*
 * Runs a token-flow card detection that sends a fixed-environment request and reports the outcome
 * straight to the token service delegate, rather than returning a Result object. The Builder sets
 * the token purpose and total amount; getServiceRequest fills any missing amount with a default
 * and always sets the EVCHARGING environment. handleReturningResult logs the action, builds a
 * TokenResult, calls either the success or the error callbacks, and then stops the state machine.
 * Display output and the card UID also go through the token service delegate.
 */
package eu.elnerex.mapi.opi.nl.state_machines;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.api.request.TokenItem;
import eu.elnerex.mapi.core.api.request.TokenPurpose;
import eu.elnerex.mapi.core.api.response.result.TokenResult;
import eu.elnerex.mapi.core.api.response.result.TrackingToken;
import eu.elnerex.mapi.core.payment.preAuthorisation.Environment;
import eu.elnerex.mapi.core.requests.ResultState;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.core.util.LogRequest;
import eu.elnerex.mapi.core.util.LogStatus;
import eu.elnerex.mapi.core.util.LogType;
import eu.elnerex.mapi.opi.core.shared_transfer_objects.PrivateData;
import eu.elnerex.mapi.opi.core.token.TokenServiceDelegate;
import eu.elnerex.mapi.opi.nl.property_resolver.PropertyExpression;
import eu.elnerex.mapi.opi.nl.property_resolver.PropertyResolver;
import eu.elnerex.mapi.opi.nl.transfer_objects.AbstractServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.CardServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.CardServiceResponse;
import eu.elnerex.mapi.opi.nl.transfer_objects.OverallResultType;
import eu.elnerex.mapi.opi.nl.transfer_objects.Tender;
import eu.elnerex.mapi.opi.nl.transfer_objects.TextLine;
import eu.elnerex.mapi.opi.nl.transfer_objects.TotalAmount;

import hidden.org.apache.commons.lang3.ObjectUtils;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Marked deprecated; its fields are set by its Builder, which extends the token-flow builder.
 */
@Deprecated
public class CardDetectionStateMachineOld
        extends AbstractOpiNlStateMachine<CardDetectionStateMachineOld, CardServiceResponse> {
    private TokenPurpose tokenPurpose;
    private TotalAmount totalAmount;

    @Override
    protected boolean includeEaaData() {
        return true;
    }

    @Override
    protected AbstractServiceRequest getServiceRequest(OpiNlStateMachineContext context) {
        PrivateData.PrivateDataBuilder privateDataBuilder = PrivateData.builder();

        // A token item is sent only when a purpose was given, and always with the secretID
        // "Default".
        if (tokenPurpose != null) {
            privateDataBuilder.tokenItem(
                    TokenItem.builder()
                            .tokenPurpose(tokenPurpose.getValue())
                            .secretID("Default")
                            .build());
        }

        if (ObjectUtils.isNotEmpty(context().terminal().terminalDisplayText())) {
            privateDataBuilder.terminalDisplayText(context().terminal().terminalDisplayText());
        }

        // If the total, its amount or its currency is missing, the field itself is replaced with
        // EUR 0.00, so any later call sees the default.
        if (ObjectUtils.isEmpty(totalAmount)
                || ObjectUtils.isEmpty(totalAmount.amount())
                || ObjectUtils.isEmpty(totalAmount.currency())) {
            totalAmount = new TotalAmount("EUR", new BigDecimal("0.00"));
        }

        // No request id is set here. The environment is set last and is always EVCHARGING.
        return CardServiceRequest.builder()
                .requestType(RequestType.CARD_DETECTION.value())
                .totalAmount(totalAmount)
                .workstationId(context().workstationId())
                .posData(context.posData())
                .privateData(privateDataBuilder
                        .environment(Environment.EVCHARGING.value)
                        .build())
                .build();
    }

    @Override
    protected Class<CardServiceResponse> getServiceResponseClass() {
        return CardServiceResponse.class;
    }

    @Override
    protected boolean requestCustomerSignature(CardServiceResponse serviceResponse) {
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
                return serviceResponse.tender()
                        .authorisationResponse()
                        .requestCustomerIdentification();
            }
        }).orElse(Boolean.FALSE);
    }

    @Override
    protected void handleCustomerDisplay() {
        if (context().deviceRequest().hasCustomerDisplayOutput()) {
            context().tokenServiceDelegate()
                    .showOnCustomerDisplay(customerDisplayMainText(), customerDisplaySubText());
        }
    }

    @Override
    protected void handleDisplayCashier() {
        if (ObjectUtils.isNotEmpty(context().deviceRequest().output())
                && ObjectUtils.isNotEmpty(context().deviceRequest().output().textLines())) {
            context().tokenServiceDelegate()
                    .showTerminalOutputLines(context().deviceRequest()
                            .output()
                            .textLines()
                            .stream()
                            .map(TextLine::toCoreTextLine)
                            .collect(Collectors.toList()));
        }
        Optional<String> cashierDisplayText = processCashierDisplayOutputDeviceRequest();
        cashierDisplayText.ifPresent(
                t -> context().tokenServiceDelegate().showTerminalOutput(Collections.singletonList(t)));
    }

    @Override
    protected void handleReturningResult() {
        // Handles the reply stored in the context and ends the flow in every case.
        CardServiceResponse serviceResponse = context().serviceResponse();

        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type("token")
                .protocol(context().terminal().terminalType().toString())
                .terminal_action_result(serviceResponse.overallResultType().value())
                .terminal_action_status(LogStatus.COMPLETED)
                .type(LogType.TERMINAL_ACTION)
                .build());

        // State, request type and request id are common to both branches. The state is mapped from
        // the overall result value through ResultState.from.
        TokenResult.TokenResultBuilder tokenResultBuilder =
                TokenResult.builder()
                        .state(ResultState.from(serviceResponse.overallResultType().value()))
                        .requestType(serviceResponse.requestType())
                        .requestId(serviceResponse.requestId());

        // Only SUCCESS counts as success; any other overall result, including null, takes the
        // error branch.
        if (OverallResultType.SUCCESS.equals(serviceResponse.overallResultType())) {
            TokenItem tokenItem = null;
            TrackingToken trackingToken = null;
            Tender tender = serviceResponse.tender();
            // The tracking token copies purpose and token from the returned token item. Both stay
            // null without private data or without a token item in it.
            if (serviceResponse.privateData() != null && serviceResponse.privateData().tokenItem() != null) {
                tokenItem = serviceResponse.privateData().tokenItem();
                trackingToken = TrackingToken.builder()
                        .tokenPurpose(tokenItem.tokenPurpose())
                        .token(tokenItem.token())
                        .build();
            }

            TokenResult tokenResult = tokenResultBuilder
                    .authorisationResponse(tender.authorisationResponse())
                    .cardLanguageCode(tender.languageCode())
                    .trackingToken(trackingToken)
                    .build();
            // The card UID is reported before onTokenSuccess, and only when the response has a
            // flexo block.
            if (context().serviceResponse().flexo() != null) {
                context().tokenServiceDelegate().cardUID(getCardUIDFromCardServiceResponse(serviceResponse));
            }

            context().tokenServiceDelegate().onTokenSuccess(tokenResult);
        } else {
            // The delegate gets onTokenError only when it is a TokenServiceDelegate, and that
            // error result comes from the opi.core token package. onError below is called in every
            // failure.
            if (context().tokenServiceDelegate() instanceof TokenServiceDelegate) {
                ((TokenServiceDelegate) context().tokenServiceDelegate())
                        .onTokenError(eu.elnerex.mapi.opi.core.token.TokenResult.builder()
                                .state(ResultState.from(serviceResponse.overallResultType().value()))
                                .requestId(serviceResponse.requestId())
                                .build());
            }
            // Error is fully qualified so that it does not resolve to java.lang.Error.
            context().tokenServiceDelegate()
                    .onError(new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.TOKEN_ERROR));
        }

        // Runs after either branch, so the machine always moves to STOPPING_STATE_MACHINE once a
        // result is handled.
        nextState(OpiNlStateMachineStateType.STOPPING_STATE_MACHINE);
    }

    public static class Builder extends AbstractTokenFlowBuilder<
            CardDetectionStateMachineOld,
            CardDetectionStateMachineOld.Builder,
            CardServiceResponse> {

        @Override
        protected CardDetectionStateMachineOld createConstruction() {
            return new CardDetectionStateMachineOld();
        }

        public CardDetectionStateMachineOld.Builder tokenPurpose(TokenPurpose tokenPurpose) {
            construction.tokenPurpose = tokenPurpose;
            return this;
        }

        /**
         * The amount given here may be replaced by EUR 0.00 when the request is built, if any part
         * of it is missing.
         */
        public CardDetectionStateMachineOld.Builder totalAmount(TotalAmount totalAmount) {
            construction.totalAmount = totalAmount;
            return this;
        }
    }
}

/*
 * Builds the single card service request of a pre-authorisation; sending it, reading replies and
 * reporting to the token delegate are inherited from CardDetectionStateMachineOld.
 * Builder.createConstruction makes the machine, and preAuthorisationRequest(...) then stores the
 * caller's request on it for getServiceRequest to read, so that setter has to be called before the
 * flow asks for its request.
 */
package eu.elnerex.mapi.opi.nl.state_machines;

import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.api.request.PreAuthorisationRequest;
import eu.elnerex.mapi.core.api.request.TokenItem;
import eu.elnerex.mapi.core.payment.preAuthorisation.Environment;
import eu.elnerex.mapi.core.util.Id;
import eu.elnerex.mapi.opi.core.shared_transfer_objects.PrivateData;
import eu.elnerex.mapi.opi.nl.transfer_objects.AbstractServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.CardServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.CardServiceResponse;
import eu.elnerex.mapi.opi.nl.transfer_objects.TotalAmount;

import hidden.org.apache.commons.lang3.StringUtils;

/**
 * Pre-authorisation token flow: a CARD_PRE_AUTHORISATION card service request that reserves the
 * requested amount and asks for a token naming it. Output and the token result reach the token
 * delegate as in card detection.
 */
public class PreAuthorisationStateMachine extends CardDetectionStateMachineOld {

    /**
     * Read without a null check in getServiceRequest, where its amount and currency are
     * dereferenced too, so a missing request or amount ends in a NullPointerException.
     */
    private PreAuthorisationRequest preAuthorisationRequest;

    @Override
    protected AbstractServiceRequest getServiceRequest(OpiNlStateMachineContext context) {
        // A fresh PrivateData builder is used instead of the context's shared one, so entries put
        // on context.privateData() are not sent here; the environment falls back to EVCHARGING
        // when the request names none.
        PrivateData.PrivateDataBuilder privateData = PrivateData.builder()
                .environment((preAuthorisationRequest.environment() != null ? preAuthorisationRequest.environment() : Environment.EVCHARGING).value);
        if (preAuthorisationRequest.tokenPurpose() != null) {
            // The token item is added only when a token purpose is given, and always with the
            // secret id "Default".
            privateData.tokenItem(TokenItem.builder()
                    .tokenPurpose(preAuthorisationRequest.tokenPurpose().getValue())
                    .secretID("Default")
                    .build());
        }
        return CardServiceRequest.builder()
                .requestType(RequestType.CARD_PRE_AUTHORISATION.value())
                .requestId(StringUtils.isNotEmpty(preAuthorisationRequest.requestId()) ? preAuthorisationRequest.requestId() : Id.generate())
                .totalAmount(new TotalAmount(preAuthorisationRequest.amount().currency().getCurrencyCode(), preAuthorisationRequest.amount().value()))
                .workstationId(context().workstationId())
                .posData(context.posData())
                .privateData(privateData.build())
                .build();
    }

    public static class Builder extends AbstractTokenFlowBuilder<CardDetectionStateMachineOld, Builder, CardServiceResponse> {

        @Override
        protected PreAuthorisationStateMachine createConstruction() {
            return new PreAuthorisationStateMachine();
        }

        public Builder preAuthorisationRequest(PreAuthorisationRequest preAuthorisationRequest) {
            ((PreAuthorisationStateMachine) construction).preAuthorisationRequest = preAuthorisationRequest;
            return this;
        }

        @Override
        public PreAuthorisationStateMachine build() {
            return (PreAuthorisationStateMachine) construction;
        }
    }
}

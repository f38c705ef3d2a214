/*
 * Reuses the old card detection flow with a different request. getServiceRequest builds a card
 * service request of type CARD_FINANCIAL_ADVICE from the FinancialAdviceRequest set on the
 * builder. That request carries the amount and the token item. The builder creates this subclass
 * and returns it from build, so the financial advice request must be set before the flow asks for
 * its service request.
 */
package eu.elnerex.mapi.opi.nl.state_machines;

import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.api.request.FinancialAdviceRequest;
import eu.elnerex.mapi.core.util.Id;
import eu.elnerex.mapi.opi.core.shared_transfer_objects.PrivateData;
import eu.elnerex.mapi.opi.nl.transfer_objects.AbstractServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.CardServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.CardServiceResponse;
import eu.elnerex.mapi.opi.nl.transfer_objects.TotalAmount;

import hidden.org.apache.commons.lang3.StringUtils;

/**
 * Financial advice token flow: a CARD_FINANCIAL_ADVICE card service request that settles the
 * pre-authorisation its token item names, for the final amount.
 */
public class CardFinancialAdviceStateMachine extends CardDetectionStateMachineOld {

    /**
     * Set only through Builder.financialAdviceRequest, and null until then.
     */
    private FinancialAdviceRequest financialAdviceRequest;

    @Override
    protected AbstractServiceRequest getServiceRequest(OpiNlStateMachineContext context) {
        // A null or empty request id is replaced by a generated one. The amount goes out as its
        // currency code and value. The POS data comes from the context passed in, while the
        // workstation id comes from the machine's own context().
        return CardServiceRequest.builder()
                .requestType(RequestType.CARD_FINANCIAL_ADVICE.value())
                .requestId(StringUtils.isNotEmpty(financialAdviceRequest.requestId()) ? financialAdviceRequest.requestId() : Id.generate())
                .totalAmount(new TotalAmount(financialAdviceRequest.amount().currency().getCurrencyCode(), financialAdviceRequest.amount().value()))
                .workstationId(context().workstationId())
                .posData(context.posData())
                .privateData(PrivateData.builder().tokenItem(financialAdviceRequest.tokenItem()).build())
                .build();
    }

    /**
     * Its type parameter names the parent machine type, so build is overridden to return this
     * subclass.
     */
    public static class Builder extends AbstractTokenFlowBuilder<CardDetectionStateMachineOld, Builder, CardServiceResponse> {

        @Override
        protected CardFinancialAdviceStateMachine createConstruction() {
            return new CardFinancialAdviceStateMachine();
        }

        public Builder financialAdviceRequest(FinancialAdviceRequest financialAdviceRequest) {
            ((CardFinancialAdviceStateMachine) construction).financialAdviceRequest = financialAdviceRequest;
            return this;
        }

        @Override
        public CardFinancialAdviceStateMachine build() {
            return (CardFinancialAdviceStateMachine) construction;
        }
    }
}

/*
 * Builds the card service request of a refund from the context's payment; sending it and turning
 * replies into payment results are inherited from ReversalStateMachine. The payment's timestamp
 * and merchant reference are copied into the context's shared posData first, and that same posData
 * object then goes into the request.
 */
package eu.elnerex.mapi.opi.nl.state_machines;

import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.payment.Payment;
import eu.elnerex.mapi.core.util.Id;
import eu.elnerex.mapi.opi.nl.transfer_objects.AbstractServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.CardServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.TotalAmount;

import hidden.org.apache.commons.lang3.StringUtils;

/**
 * Refund flow: a PAYMENT_REFUND card service request for the payment's amount. Replies are turned
 * into payment results as for a reversal.
 */
public class RefundStateMachine extends ReversalStateMachine {

    @Override
    protected AbstractServiceRequest getServiceRequest(final OpiNlStateMachineContext context) {
        // context.payment() is dereferenced with no null check, so the payment must be set before
        // the request is built; a non-empty request id on it is reused, otherwise Id.generate()
        // supplies one.
        final Payment payment = context.payment();
        // Only non-empty values are copied, so a timestamp or reference already on the shared
        // posData is kept when the payment has none.
        if (StringUtils.isNotEmpty(payment.posTimestamp())) {
            context.posData().posTimeStamp(payment.posTimestamp());
        }
        if (StringUtils.isNotEmpty(payment.merchantReference())) {
            context.posData().merchantReference(payment.merchantReference());
        }
        // The amount is always present: the service refuses a refund without one.
        return CardServiceRequest.builder()
                .requestType(RequestType.PAYMENT_REFUND.value())
                .requestId(StringUtils.isNotEmpty(payment.requestId()) ? payment.requestId() : Id.generate())
                .workstationId(context.workstationId())
                .totalAmount(new TotalAmount(payment.amount().currency().getCurrencyCode(), payment.amount().value()))
                .posData(context.posData())
                .build();
    }

    public static class Builder extends AbstractPaymentFlowBuilder<ReversalStateMachine, Builder, eu.elnerex.mapi.opi.nl.transfer_objects.CardServiceResponse> {

        @Override
        protected RefundStateMachine createConstruction() {
            return new RefundStateMachine();
        }

        @Override
        public RefundStateMachine build() {
            return (RefundStateMachine) construction;
        }
    }
}

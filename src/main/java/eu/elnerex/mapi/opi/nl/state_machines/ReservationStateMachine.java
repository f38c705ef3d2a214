/*
 * Builds the card service request of a reservation from the context's payment; everything after
 * sending is inherited from the sale machine. It builds the context's shared private data builder
 * at this point, so private data put on the context in earlier steps goes along with the request.
 */
package eu.elnerex.mapi.opi.nl.state_machines;

import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.payment.Payment;
import eu.elnerex.mapi.core.util.Id;
import eu.elnerex.mapi.opi.nl.state_machines.SaleStateMachine.SaleOpiNlStateMachine;
import eu.elnerex.mapi.opi.nl.transfer_objects.AbstractServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.CardServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.CardServiceResponse;
import eu.elnerex.mapi.opi.nl.transfer_objects.TotalAmount;

import hidden.org.apache.commons.lang3.StringUtils;

/**
 * Reservation flow: a CARD_RESERVATION card service request that reserves the payment's amount on
 * the card. Signatures, the card UID and the result are handled as for a sale.
 */
public class ReservationStateMachine extends SaleOpiNlStateMachine {

    @Override
    protected AbstractServiceRequest getServiceRequest(OpiNlStateMachineContext context) {
        // A non-empty request id on the payment is reused; otherwise Id.generate() makes one.
        Payment payment = context.payment();
        // The merchant reference is handed to the shared posData with no emptiness check, so
        // whatever the payment holds, null included, is passed on.
        context.posData().merchantReference(payment.merchantReference());
        return CardServiceRequest.builder()
                .requestType(RequestType.CARD_RESERVATION.value())
                .totalAmount(new TotalAmount(payment.amount().currency().getCurrencyCode(), payment.amount().value()))
                .requestId(StringUtils.isNotEmpty(payment.requestId()) ? payment.requestId() : Id.generate())
                .workstationId(context().workstationId())
                .privateData(context().privateData().build())
                .posData(context.posData())
                .build();
    }

    public static class Builder extends AbstractPaymentFlowBuilder<SaleOpiNlStateMachine, Builder, CardServiceResponse> {

        @Override
        protected ReservationStateMachine createConstruction() {
            return new ReservationStateMachine();
        }

        @Override
        public ReservationStateMachine build() {
            return (ReservationStateMachine) construction;
        }
    }
}

/*
 * Copies single values out of a card service response into the builders for the payment card and
 * the payment details, one builder field per method. Each method hands its getter chain to
 * PropertyResolver.resolve as a lambda, and the Optional that comes back reaches the builder
 * through orElse(null), so an absent value is passed as null. The methods share no state and can
 * be called in any order or subset. Only the card circuit and masked number go to the card
 * builder; the rest go to the details builder, and most paths run through
 * tender().authorisationResponse().
 */
package eu.elnerex.mapi.opi.nl.state_machines;

import eu.elnerex.mapi.opi.nl.domain.PaymentCard;
import eu.elnerex.mapi.opi.nl.domain.PaymentDetails;
import eu.elnerex.mapi.opi.nl.property_resolver.PropertyResolver;
import eu.elnerex.mapi.opi.nl.transfer_objects.CardServiceResponse;

/**
 * Copies the parts of a card service response into the payment card and details builders. Every
 * element of the response is optional; a missing one leaves its field unset.
 */
public class PaymentCardHelper {

    public void convertCardCircuit(CardServiceResponse response, PaymentCard.PaymentCardBuilder builder) {
        // The chain runs only inside the supplier, so a missing tender or authorisation response
        // is met by PropertyResolver, not by this method.
        builder.cardCircuit(PropertyResolver.resolve(() -> response.tender().authorisationResponse().cardCircuit()).orElse(null));
    }

    public void convertMaskedCardNumber(CardServiceResponse response, PaymentCard.PaymentCardBuilder builder) {
        // The masked number lands in the card builder's pan field, and nothing here checks or
        // changes it.
        builder.pan(PropertyResolver.resolve(() -> response.tender().authorisationResponse().maskedCardNumber()).orElse(null));
    }

    public void convertStan(CardServiceResponse response, PaymentDetails.PaymentDetailsBuilder builder) {
        builder.stan(PropertyResolver.resolve(() -> response.terminal().stan()).orElse(null));
    }

    public void convertTerminalId(CardServiceResponse response, PaymentDetails.PaymentDetailsBuilder builder) {
        builder.terminalId(PropertyResolver.resolve(() -> response.terminal().terminalId()).orElse(null));
    }

    public void convertCurrency(CardServiceResponse response, PaymentDetails.PaymentDetailsBuilder builder) {
        // Currency and amount are read separately from the same totalAmount element, so a response
        // carrying only one of them gives a builder with the other null.
        builder.currency(PropertyResolver.resolve(() -> response.tender().totalAmount().currency()).orElse(null));
    }

    public void convertAmount(CardServiceResponse response, PaymentDetails.PaymentDetailsBuilder builder) {
        builder.amount(PropertyResolver.resolve(() -> response.tender().totalAmount().amount()).orElse(null));
    }

    public void convertTimeStamp(CardServiceResponse response, PaymentDetails.PaymentDetailsBuilder builder) {
        builder.timestamp(PropertyResolver.resolve(() -> response.tender().authorisationResponse().timestamp()).orElse(null));
    }

    public void convertApprovalCode(CardServiceResponse response, PaymentDetails.PaymentDetailsBuilder builder) {
        builder.approvalCode(PropertyResolver.resolve(() -> response.tender().authorisationResponse().approvalCode()).orElse(null));
    }

    /** The acquirer batch is reported as the acquirer id. */
    public void convertAcquirerBatch(CardServiceResponse response, PaymentDetails.PaymentDetailsBuilder builder) {
        builder.acquirerId(PropertyResolver.resolve(() -> response.tender().authorisationResponse().acquirerBatch()).orElse(null));
    }

    public void convertToken(CardServiceResponse response, PaymentDetails.PaymentDetailsBuilder builder) {
        builder.token(PropertyResolver.resolve(() -> response.tender().authorisationResponse().token()).orElse(null));
    }

    public void convertCardToken(CardServiceResponse response, PaymentDetails.PaymentDetailsBuilder builder) {
        builder.cardToken(PropertyResolver.resolve(() -> response.tender().authorisationResponse().cardToken()).orElse(null));
    }

    public void convertHostCorrelationID(CardServiceResponse response, PaymentDetails.PaymentDetailsBuilder builder) {
        // Both correlation ids sit directly on tender(), not on its authorisation response, so
        // they resolve even when no authorisation response came back.
        builder.hostCorrelationID(PropertyResolver.resolve(() -> response.tender().hostCorrelationID()).orElse(null));
    }

    public void convertPosCorrelationID(CardServiceResponse response, PaymentDetails.PaymentDetailsBuilder builder) {
        builder.posCorrelationID(PropertyResolver.resolve(() -> response.tender().posCorrelationID()).orElse(null));
    }
}

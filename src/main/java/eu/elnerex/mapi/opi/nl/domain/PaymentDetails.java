/*
 * Holds what the terminal reports about one payment, through a Lombok builder with fluent getters
 * such as `stan()`. `fromCardServiceResponse` fills it in two stages with a PaymentCardHelper. The
 * helper first writes card circuit and masked number into a card builder, then writes the
 * remaining fields into the details builder one by one.
 */
package eu.elnerex.mapi.opi.nl.domain;

import eu.elnerex.mapi.opi.nl.state_machines.PaymentCardHelper;
import eu.elnerex.mapi.opi.nl.transfer_objects.CardServiceResponse;

import java.math.BigDecimal;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * What the terminal reports about one payment.
 */
@Builder
@Getter
@ToString
@Accessors(fluent = true)
public class PaymentDetails {
    private PaymentCard paymentCard;
    private String stan;
    private String terminalId;
    private BigDecimal amount;
    /** ISO 4217 code. */
    private String currency;
    private String timestamp;
    private String acquirerId;
    private String requestId;
    private String workstationId;
    private String merchantId;
    private String approvalCode;
    /**
     * `fromCardServiceResponse` sets none of these three flags, so in its result they stay null
     * rather than false.
     */
    private Boolean requestCustomerIdentification;
    private Boolean requestCustomerSignature;
    private Boolean requestMerchantSignature;
    private String trxReferenceNumber;
    private String token;
    private String cardToken;
    private String hostCorrelationID;
    private String posCorrelationID;

    /** Every part of the response is optional; what is missing stays null. */
    public static PaymentDetails fromCardServiceResponse(CardServiceResponse serviceResponse) {
        PaymentCardHelper helper = new PaymentCardHelper();
        // The card is finished first because the details builder takes the built card, not its
        // builder.
        PaymentCard.PaymentCardBuilder card = PaymentCard.builder();
        helper.convertCardCircuit(serviceResponse, card);
        helper.convertMaskedCardNumber(serviceResponse, card);
        // Request and workstation ids are copied straight from the response; every other field
        // goes through a helper call.
        PaymentDetailsBuilder details = builder()
                .paymentCard(card.build())
                .requestId(serviceResponse.requestId())
                .workstationId(serviceResponse.workstationId());
        helper.convertStan(serviceResponse, details);
        helper.convertTerminalId(serviceResponse, details);
        helper.convertCurrency(serviceResponse, details);
        helper.convertAmount(serviceResponse, details);
        helper.convertTimeStamp(serviceResponse, details);
        helper.convertApprovalCode(serviceResponse, details);
        helper.convertAcquirerBatch(serviceResponse, details);
        helper.convertToken(serviceResponse, details);
        helper.convertCardToken(serviceResponse, details);
        helper.convertHostCorrelationID(serviceResponse, details);
        helper.convertPosCorrelationID(serviceResponse, details);
        // Fields the helper did not set remain null in the built object.
        return details.build();
    }
}

package eu.elnerex.mapi.core.payment;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The card a payment was made with.
 */
@Builder
@Getter
@ToString
@Accessors(fluent = true)
public class PaymentCard {
    private String card;
    private String pan;
    private String panHash;
    private String expiryDate;
}

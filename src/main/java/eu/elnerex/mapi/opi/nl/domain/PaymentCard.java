package eu.elnerex.mapi.opi.nl.domain;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The card an OPI NL payment was made with, as the terminal reports it.
 */
@Builder
@Getter
@ToString
@Accessors(fluent = true)
public class PaymentCard {
    private String cardCircuit;
    private String pan;
    private String expiryDate;
}

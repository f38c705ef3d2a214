package eu.elnerex.mapi.opi.api.payment.request;

import lombok.experimental.SuperBuilder;

/**
 * A payment as the OPI payment API takes it.
 */
@SuperBuilder
public class Payment extends eu.elnerex.mapi.core.payment.Payment {
}

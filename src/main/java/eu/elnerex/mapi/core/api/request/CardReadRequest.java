/*
 * A builder-made card read request. The three interface flags default to false, so at least one
 * must be set for the terminal to have a card interface to read.
 */
package eu.elnerex.mapi.core.api.request;

import eu.elnerex.mapi.core.payment.AgeVerificationRequest;
import eu.elnerex.mapi.core.payment.HashAlgorithm;

import lombok.Builder;
import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * Asks the terminal to read a card without paying.
 */
@Builder
@Getter
@Accessors(fluent = true)
public class CardReadRequest {
    private boolean chip;
    private boolean contactless;
    private boolean magneticStripe;
    private boolean readMifareUID;
    private AgeVerificationRequest ageVerification;
    private HashAlgorithm hashAlgorithm;
    private String customerSaltIndex;
}

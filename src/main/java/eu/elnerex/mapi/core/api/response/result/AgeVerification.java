/*
 * A builder-made age check answer.
 */
package eu.elnerex.mapi.core.api.response.result;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The terminal's answer to an age verification, read by PrivateDataResponseConverter.
 */
@Builder
@Getter
@ToString
@Accessors(fluent = true)
public class AgeVerification {
    private String verificationResult;
    /**
     * ageLevel and ageCheckSupported are primitives, so they read 0 and false when the builder
     * omits them.
     */
    private int ageLevel;
    private String cardNumber;
    private String expiryDate;
    private String activationDate;
    private boolean ageCheckSupported;
    private String supportedAgeLevels;
}

package eu.elnerex.mapi.core.payment;

import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * How the terminal hashes the card number it returns.
 */
@Getter
@Accessors(fluent = true)
public enum HashAlgorithm {
    SHA256("SHA256"),
    SHA512("SHA512");

    private final String value;

    HashAlgorithm(String value) {
        this.value = value;
    }
}

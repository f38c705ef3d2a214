/*
 * Maps the attributes of a CardRead XML element; built with the builder for requests, or created
 * by the XML reader through the no-argument constructor and filled field by field.
 */
package eu.elnerex.mapi.core.api.response.result.privateData;

import hidden.org.simpleframework.xml.Attribute;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Which card interfaces a read offers, and how the card number is to be hashed.
 */
@Builder
@Getter
@ToString
@NoArgsConstructor
@AllArgsConstructor
@Accessors(fluent = true)
public class CardRead {
    /**
     * Every attribute is optional, so a flag absent on the wire stays null rather than false.
     */
    @Attribute(name = "Contactless", required = false)
    private Boolean contactless;

    @Attribute(name = "MagneticStripe", required = false)
    private Boolean magneticStripe;

    @Attribute(name = "Chip", required = false)
    private Boolean chip;

    /**
     * Kept as plain text here, not as the HashAlgorithm enum.
     */
    @Attribute(name = "HashAlgorithm", required = false)
    private String hashAlgorithm;

    @Attribute(name = "CustomerSaltIndex", required = false)
    private String customerSaltIndex;
}

/*
 * Each constant carries its attribute text as description(); this enum offers no lookup from text
 * back to a constant.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

/**
 * The Type attribute of an AdditionalText line.
 */
public enum AdditionalTextType {
    PUBLIC_KEY("PublicKey"),
    SIGNED_METER_VALUE("SignedMeterValue");

    private final String description;

    AdditionalTextType(String description) {
        this.description = description;
    }

    public String description() {
        return description;
    }
}

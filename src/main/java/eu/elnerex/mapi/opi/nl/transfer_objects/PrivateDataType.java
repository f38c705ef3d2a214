package eu.elnerex.mapi.opi.nl.transfer_objects;

/**
 * The type attribute of a PrivateData element.
 */
public enum PrivateDataType {
    SET_CONFIG_DATA("SetConfigData");

    private final String value;

    PrivateDataType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}

package eu.elnerex.mapi.core.api.request;

/**
 * Terminal operations sent as the RequestType of the same name.
 */
public enum TerminalOperationType {
    DIAGNOSIS,
    EMV_DIAGNOSIS,
    CONFIGURATION_DIAGNOSIS,
    LINE_DIAGNOSIS,
    ACTIVATE_CARD_READER
}

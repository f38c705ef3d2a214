package eu.elnerex.mapi.core.api.request;

import eu.elnerex.mapi.core.RequestType;

import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * Administration operations run as a plain service request. The description names the operation
 * in logs and threads.
 */
@Getter
@Accessors(fluent = true)
public enum TerminalAdministrationOperationType {
    ACTIVATE_TERMINAL("ActivateTerminal", RequestType.ACTIVATE_TERMINAL),
    CLOSE_DAY("CloseDay", RequestType.CLOSE_DAY),
    SEND_OFFLINE_TRANSACTIONS("SendOfflineTransactions", RequestType.SEND_OFFLINE_TRANSACTIONS);

    private final String description;
    private final RequestType requestType;

    TerminalAdministrationOperationType(String description, RequestType requestType) {
        this.description = description;
        this.requestType = requestType;
    }
}

package eu.elnerex.mapi.core.payment;

import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * The terminal agent a command is meant for. The description names the operation in logs and
 * threads.
 */
@Getter
@Accessors(fluent = true)
public enum Agent {
    ONLINE_AGENT("OnlineAgent");

    private final String description;

    Agent(String description) {
        this.description = description;
    }
}

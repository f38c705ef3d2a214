package eu.elnerex.mapi.core.api.request;

import lombok.Builder;
import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * A command for the terminal's online agent.
 */
@Builder
@Getter
@Accessors(fluent = true)
public class TerminalCommandRequest {
    private String command;
}

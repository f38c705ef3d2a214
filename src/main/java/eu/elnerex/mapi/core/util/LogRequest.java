package eu.elnerex.mapi.core.util;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * One entry of the transaction and terminal action log. The field names are the log's keys.
 */
@Builder
@Getter
@ToString
@Accessors(fluent = true)
public class LogRequest {
    private String transaction_type;
    private LogStatus transaction_status;
    private String transaction_result;
    private String terminal_action_type;
    private LogStatus terminal_action_status;
    private String terminal_action_result;
    private String protocol;
    private LogType type;
}

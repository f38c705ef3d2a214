package eu.elnerex.mapi.core;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Why a transaction was declined, taken from the terminal's diagnosis.
 */
@Getter
@ToString
@AllArgsConstructor
@Accessors(fluent = true)
public class TransactionDeclineInformation {
    private final String module;
    private final String hostDeclineReason;
    private final String terminalDeclineReason;
}

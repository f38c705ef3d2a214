package eu.elnerex.mapi.opi.de.payment.administration.reconciliation;

import eu.elnerex.mapi.core.RequestType;

import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * The reconciliations an OPI DE terminal runs: closing the period, closing the shift, or only
 * reporting the totals.
 */
@Getter
@Accessors(fluent = true)
public enum ReconciliationType {
    PERIOD_CLOSING(RequestType.RECONCILIATION_WITH_CLOSURE, "period closing"),
    PARTIAL_PERIOD_CLOSING(RequestType.PARTIAL_RECONCILIATION_WITH_CLOSURE, "partial period closing"),
    TRANSACTION_OVERVIEW(RequestType.RECONCILIATION, "transaction overview");

    private final RequestType requestType;
    private final String logActionType;

    ReconciliationType(RequestType requestType, String logActionType) {
        this.requestType = requestType;
        this.logActionType = logActionType;
    }
}

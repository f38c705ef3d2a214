/*
 * Holds one list of per-circuit totals, set once through the all-arguments constructor and read
 * with cardCircuitTotals().
 */
package eu.elnerex.mapi.core.api.response.result;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The totals a reconciliation reports.
 */
@Getter
@ToString
@AllArgsConstructor
@Accessors(fluent = true)
public class ReconciliationResponse {
    private final List<ReconciliationCardCircuitTotal> cardCircuitTotals;
}

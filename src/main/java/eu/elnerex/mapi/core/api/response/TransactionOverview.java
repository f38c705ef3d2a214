package eu.elnerex.mapi.core.api.response;

import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Placeholder for a transaction overview; the totals themselves travel as a ReconciliationResponse.
 */
@ToString
@NoArgsConstructor
public class TransactionOverview {
}

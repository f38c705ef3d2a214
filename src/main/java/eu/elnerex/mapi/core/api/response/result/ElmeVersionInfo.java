/*
 * A builder-made report of version and security details.
 */
package eu.elnerex.mapi.core.api.response.result;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Version and security details a DE terminal reports.
 */
@Builder
@Getter
@ToString
@Accessors(fluent = true)
public class ElmeVersionInfo {
    /**
     * The two booleans read false when the builder omits them. The Integer fields stay null
     * instead, so an absent count differs from zero.
     */
    private boolean hasMonetaryTransactions;
    private String hostVersion;
    private Integer keyGenerationNumber;
    private Integer keyVersionNumber;
    /**
     * The fluent getter keeps the name as written, pCIVersion().
     */
    private Integer pCIVersion;
    private String productTableVersion;
    private Integer ramSize;
    private String serialNumber;
    private String skState;
    private Integer terminalLocks;
    private String terminalSecurityState;
    private Integer traceNumber;
    private boolean unauthorizedOfflineTransactions;
    private Integer unauthorizedOfflineTransactionCount;
    private String version;
}

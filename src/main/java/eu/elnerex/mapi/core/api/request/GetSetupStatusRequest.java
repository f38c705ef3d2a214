/*
 * Carries only the tracking id for a setup status query; build it with
 * builder().trackingId(...).build() and read it with trackingId().
 */
package eu.elnerex.mapi.core.api.request;

import java.math.BigInteger;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Builder
@NoArgsConstructor
@AllArgsConstructor
@Accessors(fluent = true)
@Getter
public class GetSetupStatusRequest {
    private BigInteger trackingId;
}

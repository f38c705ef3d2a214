/*
 * Pairs a BigInteger tracking id with a setup URL; it has no setters, so values are fixed once it
 * is built and are read through the fluent trackingId() and setupUrl().
 */
package eu.elnerex.mapi.core.api.request;

import java.math.BigInteger;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Builder
@Accessors(fluent = true)
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class SetupTerminalRequest {

    private BigInteger trackingId;
    private String setupUrl;

}

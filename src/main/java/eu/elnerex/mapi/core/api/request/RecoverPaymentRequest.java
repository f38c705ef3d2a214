/*
 * Holds the request id and STAN of a payment to recover; with no no-arg constructor, it is created
 * only by builder() or the two-argument constructor.
 */
package eu.elnerex.mapi.core.api.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.experimental.Accessors;

@Builder
@Accessors(fluent = true)
@Getter
@AllArgsConstructor
public class RecoverPaymentRequest {

    private String paymentRequestId;
    private String paymentSTAN;

}

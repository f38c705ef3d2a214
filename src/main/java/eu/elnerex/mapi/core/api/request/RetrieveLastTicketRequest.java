/*
 * Holds the payment STAN used as the criterion for retrieveLastTicket; it offers a builder, a
 * no-arg constructor and an all-args constructor.
 */
package eu.elnerex.mapi.core.api.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Builder
@AllArgsConstructor
@Accessors(fluent = true)
@Getter
@NoArgsConstructor
public class RetrieveLastTicketRequest {

    private String paymentSTAN;

}

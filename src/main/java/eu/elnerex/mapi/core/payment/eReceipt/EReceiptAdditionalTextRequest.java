package eu.elnerex.mapi.core.payment.eReceipt;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * Extra lines for the e-receipt, with where on the receipt they go.
 */
@Builder
@Getter
@Accessors(fluent = true)
public class EReceiptAdditionalTextRequest {
    private List<String> text;
    private Placement eReceiptTextPlacement;

    public enum Placement {
        HEADER("Header"),
        FOOTER("Footer");

        public final String value;

        Placement(String value) {
            this.value = value;
        }
    }
}

package eu.elnerex.mapi.opi.de.payment;

import hidden.org.simpleframework.xml.ElementList;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * The totals of a reconciliation, one per card circuit and payment type.
 */
@Getter
@Accessors(fluent = true)
public class Reconciliation {

    @ElementList(inline = true, entry = "TotalAmount", required = false)
    private List<TotalAmount> totalAmount = new ArrayList<>();
}

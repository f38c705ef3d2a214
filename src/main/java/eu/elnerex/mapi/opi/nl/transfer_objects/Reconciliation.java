/*
 * Carries a shift reconciliation: the shift's date and number, its status, the clerk, and the
 * first and last transaction dates, all kept as raw text, plus per-circuit totals. Every field is
 * optional and stays null when absent. Callers can fill it through chaining fluent setters or
 * through the all-arguments constructor in field order.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import hidden.jakarta.xml.bind.annotation.XmlElement;
import hidden.org.simpleframework.xml.Element;
import hidden.org.simpleframework.xml.ElementList;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@AllArgsConstructor
@NoArgsConstructor
@Accessors(fluent = true)
@Getter
@Setter
public class Reconciliation {

    @XmlElement
    @Element(name = "DateOfShift", required = false)
    private String dateOfShift;

    @XmlElement
    @Element(name = "ShiftNumber", required = false)
    private String shiftNumber;

    @XmlElement
    @Element(name = "Status", required = false)
    private String status;

    @XmlElement
    @Element(name = "ClerkID", required = false)
    private String clerkID;

    @XmlElement
    @Element(name = "FirstTransactionDate", required = false)
    private String firstTransactionDate;

    @XmlElement
    @Element(name = "LastTransactionDate", required = false)
    private String lastTransactionDate;

    /**
     * Not inline, so the CircuitTotal entries sit inside a CircuitTotals wrapper element.
     */
    @XmlElement
    @ElementList(required = false, name = "CircuitTotals")
    private List<CircuitTotal> circuitTotals;

}

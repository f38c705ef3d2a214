package eu.elnerex.mapi.opi.de.payment;

import hidden.org.simpleframework.xml.Attribute;

import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The earlier transaction a request refers to, by its STAN or approval code (AID).
 */
@Setter
@Accessors(fluent = true)
public class OriginalTransaction {

    @Attribute(name = "STAN", required = false)
    private String stan;

    @Attribute(name = "AID", required = false)
    private String aid;
}

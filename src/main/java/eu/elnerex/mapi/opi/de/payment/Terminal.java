package eu.elnerex.mapi.opi.de.payment;

import hidden.org.simpleframework.xml.Attribute;

import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * The terminal a response comes from, and the STAN it gave the transaction.
 */
@Getter
@Accessors(fluent = true)
public class Terminal {

    @Attribute(name = "TerminalID", required = false)
    private String terminalID;

    @Attribute(name = "STAN", required = false)
    private String stan;
}

/*
 * Holds the terminal identifier and STAN attributes of a terminal response. Both are optional, so
 * either may be null after deserialisation, and a private no-arg constructor exists for the XML
 * binders.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import hidden.jakarta.xml.bind.annotation.XmlAttribute;
import hidden.org.simpleframework.xml.Attribute;

public class TerminalResponse {

    @XmlAttribute
    @Attribute(name = "TerminalID", required = false)
    private String terminalId;

    @XmlAttribute
    @Attribute(name = "STAN", required = false)
    private String stan;

    // default constructor for xml deserialization
    private TerminalResponse() {
    }

    private TerminalResponse(String terminal) {
    }

    public TerminalResponse(String terminalId, String stan) {
        this.terminalId = terminalId;
        this.stan = stan;
    }

    public String terminalId() {
        return terminalId;
    }

    public String stan() {
        return stan;
    }
}

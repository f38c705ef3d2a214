/*
 * Holds the optional Module, HostDeclineReason and TerminalDeclineReason attributes as text; with
 * no setters or constructors declared, only the XML binding fills the fields, which the fluent
 * getters read.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import hidden.jakarta.xml.bind.annotation.XmlAttribute;
import hidden.org.simpleframework.xml.Attribute;

import lombok.Getter;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent = true)
public class Diagnosis {

    @XmlAttribute
    @Attribute(name = "Module", required = false)
    private String module;

    @XmlAttribute
    @Attribute(name = "HostDeclineReason", required = false)
    private String hostDeclineReason;

    @XmlAttribute
    @Attribute(name = "TerminalDeclineReason", required = false)
    private String terminalDeclineReason;

}

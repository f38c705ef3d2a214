/*
 * One pre-authorisation entry: a terminal response, a tender and private data, each an optional
 * child element left null when absent. Only getters and a no-arg constructor exist, so the XML
 * binding fills the fields.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import eu.elnerex.mapi.opi.core.shared_transfer_objects.PrivateData;

import hidden.jakarta.xml.bind.annotation.XmlElement;
import hidden.org.simpleframework.xml.Element;
import hidden.org.simpleframework.xml.Root;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Accessors(fluent = true)
@Getter
@NoArgsConstructor
@Root(name = "PreAuthorisationRecord")
public class PreAuthorisationRecord {

    @XmlElement
    @Element(name = "Terminal", required = false)
    private TerminalResponse terminal;

    @XmlElement
    @Element(name = "Tender", required = false)
    private Tender tender;

    @XmlElement
    @Element(name = "PrivateData", required = false)
    private PrivateData privateData;

}

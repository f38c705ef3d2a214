/*
 * Root CardServiceResponse message that adds terminal, tender, private data, original header and
 * Flexo elements to the OverallResult and Diagnosis inherited from AbstractResponse. Every added
 * element is optional, so any of these accessors can return null after deserialization. The
 * getters are written by hand because neither this class nor its parent declares Getter.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import eu.elnerex.mapi.core.api.request.Flexo;
import eu.elnerex.mapi.opi.core.shared_transfer_objects.PrivateData;

import hidden.jakarta.xml.bind.annotation.XmlElement;
import hidden.jakarta.xml.bind.annotation.XmlRootElement;
import hidden.org.simpleframework.xml.Element;
import hidden.org.simpleframework.xml.Root;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

@XmlRootElement
@Root(name = "CardServiceResponse")
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
public class CardServiceResponse extends AbstractResponse {

    @XmlElement
    @Element(name = "Terminal", required = false)
    private TerminalResponse terminal;

    @XmlElement
    @Element(name = "Tender", required = false)
    private Tender tender;

    /**
     * Declared on the response itself because AbstractResponse has no PrivateData element, unlike
     * AbstractServiceRequest.
     */
    @XmlElement
    @Element(name = "PrivateData", required = false)
    private PrivateData privateData;

    /**
     * Optional OriginalHeader element, left null when the response omits it.
     */
    @XmlElement
    @Element(name = "OriginalHeader", required = false)
    private OriginalHeader originalHeader;
    /**
     * Reuses the Flexo type from the core request API as this response's Flexo element.
     */
    @XmlElement
    @Element(name = "Flexo", required = false)
    private Flexo flexo;

    public TerminalResponse terminal() {
        return this.terminal;
    }

    public Tender tender() {
        return this.tender;
    }

    public PrivateData privateData() {
        return this.privateData;
    }

    public OriginalHeader originalHeader() {
        return this.originalHeader;
    }

    public Flexo flexo() {
        return this.flexo;
    }
}

/*
 * Adds the child elements common to service requests: POS data, private data, a tracking id and a
 * setup URL. Accessors are written by hand, and the setters return the instance so calls can be
 * chained after construction.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import eu.elnerex.mapi.opi.core.shared_transfer_objects.PrivateData;

import hidden.jakarta.xml.bind.annotation.XmlElement;
import hidden.org.simpleframework.xml.Element;

import java.math.BigInteger;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
public abstract class AbstractServiceRequest extends AbstractMessage {

    /**
     * Builder.Default gives each builder-made request an empty PosData unless another value is
     * supplied, so the POSdata element is present by default.
     */
    @XmlElement
    @Element(name = "POSdata", required = false)
    @Builder.Default
    private PosData posData = new PosData();
    @XmlElement
    @Element(name = "PrivateData", required = false)
    private PrivateData privateData;
    @XmlElement
    @Element(name = "TrackingId", required = false)
    private BigInteger trackingId;
    @XmlElement
    @Element(name = "SetupUrl", required = false)
    private String setupUrl;

    public PosData posData() {
        return this.posData;
    }

    /**
     * Returns this typed as AbstractServiceRequest, so a chain on a subclass continues with the
     * base type.
     */
    public AbstractServiceRequest posData(PosData posData) {
        this.posData = posData;
        return this;
    }

    public PrivateData privateData() {
        return this.privateData;
    }

    public AbstractServiceRequest privateData(PrivateData privateData) {
        this.privateData = privateData;
        return this;
    }
}

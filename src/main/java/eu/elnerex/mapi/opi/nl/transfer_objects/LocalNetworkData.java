/*
 * Holds a terminal's local network settings, mapped to XML for both Simple XML and JAXB and built
 * through the Lombok builder or all-args constructor; getters are fluent, such as dhcp() and
 * ipAddress().
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import hidden.jakarta.xml.bind.annotation.XmlElement;
import hidden.org.simpleframework.xml.Element;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent = true)
@AllArgsConstructor
@Builder
public class LocalNetworkData {

    /**
     * Simple XML requires this element, unlike the others in this class; as a primitive it reads
     * false when it is never set.
     */
    @Element(name = "Dhcp")
    @XmlElement
    private boolean dhcp;

    @Element(name = "IPAddress", required = false)
    @XmlElement
    private String ipAddress;

    @Element(name = "SubnetMask", required = false)
    @XmlElement
    private String subnetMask;

    @Element(name = "Gateway", required = false)
    @XmlElement
    private String gateway;

    @Element(name = "DNS1", required = false)
    @XmlElement
    private String dns1;

    @Element(name = "DNS2", required = false)
    @XmlElement
    private String dns2;
}

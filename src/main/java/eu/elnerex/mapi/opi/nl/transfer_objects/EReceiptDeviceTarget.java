/*
 * Wraps a device target as element text with an optional Version attribute. It stores the enum as
 * a string and parses it back on read.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import eu.elnerex.mapi.core.api.response.result.DeviceTarget;

import hidden.jakarta.xml.bind.annotation.XmlAttribute;
import hidden.jakarta.xml.bind.annotation.XmlValue;
import hidden.org.simpleframework.xml.Attribute;
import hidden.org.simpleframework.xml.Text;

public class EReceiptDeviceTarget {

    @XmlAttribute
    @Attribute(name = "Version", required = false)
    private String version;

    @XmlValue
    @Text(required = false)
    private String deviceTarget;

    public EReceiptDeviceTarget(DeviceTarget deviceTarget) {
        this.deviceTarget = deviceTarget.toString();
    }

    public EReceiptDeviceTarget(DeviceTarget deviceTarget, String version) {
        this.deviceTarget = deviceTarget.toString();
        this.version = version;
    }

    public String version() {
        return version;
    }

    /**
     * Parses with valueOf, so the stored text must match a constant name exactly; other text
     * throws IllegalArgumentException and missing text throws NullPointerException.
     */
    public DeviceTarget deviceTarget() {
        return DeviceTarget.valueOf(this.deviceTarget);
    }
}

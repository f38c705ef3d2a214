/*
 * Models an Input element: device target and result attributes, an optional Command, and a typed
 * value. It is built with the Lombok builder, as DeviceResponse's helpers do, or by the XML
 * binding through the private no-argument constructor; only device target and command have
 * getters.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import hidden.jakarta.xml.bind.annotation.XmlAttribute;
import hidden.jakarta.xml.bind.annotation.XmlElement;
import hidden.org.simpleframework.xml.Attribute;
import hidden.org.simpleframework.xml.Element;
import hidden.org.simpleframework.xml.Path;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

@AllArgsConstructor(access = AccessLevel.PRIVATE)
@lombok.Builder
public class Input {

    @XmlAttribute
    @Attribute(name = "InDeviceTarget", required = false)
    private String inDeviceTarget;

    @XmlElement
    @Element(name = "Command", required = false)
    private Command command;


    @XmlAttribute
    @Attribute(name = "InResult", required = false)
    private String inResult;

    @XmlElement
    @Element(name = "InString", required = false)
    @Path("InputValue")
    private String inString;

    @XmlElement
    @Element(name = "InNumber", required = false)
    @Path("InputValue")
    private Integer inNumber;

    @XmlElement
    @Element(name = "InBoolean", required = false)
    @Path("InputValue")
    private Boolean inBoolean;

    private Input() {}

    public String inDeviceTarget() {
        return inDeviceTarget;
    }

    public Command command() {
        return command;
    }
}

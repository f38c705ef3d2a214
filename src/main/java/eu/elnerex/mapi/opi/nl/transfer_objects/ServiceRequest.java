/*
 * Root ServiceRequest message that adds a target, an event and Flexo data to what
 * AbstractServiceRequest carries. SuperBuilder lets one builder set both inherited and own fields,
 * and targetType() turns the stored target text into a TargetType.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import eu.elnerex.mapi.core.api.request.Flexo;

import hidden.jakarta.xml.bind.annotation.XmlElement;
import hidden.jakarta.xml.bind.annotation.XmlRootElement;
import hidden.org.simpleframework.xml.Element;
import hidden.org.simpleframework.xml.Root;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;
import lombok.experimental.SuperBuilder;

@XmlRootElement
@Root(name = "ServiceRequest")
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
@Accessors(fluent = true)
@Getter
public class ServiceRequest extends AbstractServiceRequest {

    @XmlElement
    @Element(name = "Target", required = false)
    private String target;

    /**
     * Protected, unlike the other fields, so subclasses can read or set it directly.
     */
    @XmlElement
    @Element(name = "Event", required = false)
    protected Event event;

    @XmlElement
    @Element(name = "Flexo", required = false)
    private Flexo flexo;

    /**
     * Maps the raw target text to TargetType; Lombok's target() still returns the string. Without a
     * known Target, null.
     */
    public TargetType targetType()  {
        return TargetType.findByValue(target).orElse(null);
    }
}

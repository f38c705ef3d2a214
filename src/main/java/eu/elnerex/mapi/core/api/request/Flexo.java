/*
 * Holds a service name, a script name and a list of Param entries, mapped to XML by both JAXB and
 * Simple XML annotations; instances are made with builder() and read through fluent accessors such
 * as serviceName().
 */
package eu.elnerex.mapi.core.api.request;

import hidden.jakarta.xml.bind.annotation.XmlAttribute;
import hidden.jakarta.xml.bind.annotation.XmlElement;
import hidden.org.simpleframework.xml.Attribute;
import hidden.org.simpleframework.xml.ElementList;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Accessors(fluent = true)
@Getter
public class Flexo {

    @XmlAttribute
    @Attribute(name = "ServiceName", required = false)
    private String serviceName;

    @XmlAttribute
    @Attribute(name = "ScriptName", required = false)
    private String scriptName;

    /**
     * Inline means each Param is written directly under this element as a Param entry, with no
     * wrapping list element.
     */
    @XmlElement
    @ElementList(inline = true, required = false, entry = "Param")
    private List<Param> param;

}

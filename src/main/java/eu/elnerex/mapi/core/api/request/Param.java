/*
 * One named value in a Flexo parameter list: the name is written as the Name attribute and the
 * value as the element's text.
 */
package eu.elnerex.mapi.core.api.request;

import hidden.jakarta.xml.bind.annotation.XmlAttribute;
import hidden.jakarta.xml.bind.annotation.XmlValue;
import hidden.org.simpleframework.xml.Attribute;
import hidden.org.simpleframework.xml.Text;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Builder
@NoArgsConstructor
@AllArgsConstructor
@Accessors(fluent = true)
@Getter
public class Param {

    @XmlAttribute
    @Attribute(name = "Name", required = false)
    private String name;

    /**
     * As the element text, this value holds no child elements; required=false lets it be absent
     * when read.
     */
    @XmlValue
    @Text(required = false)
    private String value;

}

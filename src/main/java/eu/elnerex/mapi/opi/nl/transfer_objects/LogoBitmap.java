/*
 * Names a logo and carries its bitmap content, bound to XML by Simple XML and JAXB; the no-arg
 * constructor gives the binders an empty instance to fill, while the all-args one serves code.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import hidden.jakarta.xml.bind.annotation.XmlAttribute;
import hidden.jakarta.xml.bind.annotation.XmlElement;
import hidden.org.simpleframework.xml.Attribute;
import hidden.org.simpleframework.xml.Element;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent = true)
@AllArgsConstructor
@NoArgsConstructor
public class LogoBitmap {

    @Attribute(name = "Name", required = false)
    @XmlAttribute
    private String name;

    @Element(name = "BitmapData", required = false)
    @XmlElement
    private BitmapData bitmapData;
}

/*
 * Maps a bitmap element whose text content is the bitmap data and whose optional BitmapHash
 * attribute carries the hash.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import hidden.jakarta.xml.bind.annotation.XmlAttribute;
import hidden.jakarta.xml.bind.annotation.XmlValue;
import hidden.org.simpleframework.xml.Attribute;
import hidden.org.simpleframework.xml.Text;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Accessors(fluent = true)
@Getter
@AllArgsConstructor
@NoArgsConstructor
public class BitmapData {

    @XmlAttribute
    @Attribute(name = "BitmapHash", required = false)
    private String bitmapHash;
    /**
     * XmlValue and Text make this the element's body, so the class cannot hold child elements.
     */
    @XmlValue
    @Text(required = false)
    private String bitmapData;
}

/*
 * Represents one display or receipt text line from an XML message, made of text plus Height, Width
 * and MenuItem attributes, and converts it to the core TextLine with typed formatting.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import eu.elnerex.mapi.core.payment.TextlineFormatting;

import hidden.jakarta.xml.bind.annotation.XmlAttribute;
import hidden.jakarta.xml.bind.annotation.XmlValue;
import hidden.org.apache.commons.lang3.ObjectUtils;
import hidden.org.simpleframework.xml.Attribute;
import hidden.org.simpleframework.xml.Text;

import lombok.Getter;
import lombok.experimental.Accessors;

@Accessors(fluent = true)
public class TextLine {
    
    @XmlAttribute
    @Attribute(name = "Height", required = false)
    @Getter
    private String height;

    @XmlAttribute
    @Attribute(name = "Width", required = false)
    @Getter
    private String width;

    /**
     * No public constructor sets this, so it is filled only by deserialisation and is null on
     * lines built in code.
     */
    @XmlAttribute
    @Attribute(name = "MenuItem", required = false)
    @Getter
    private String menuItem;

    @XmlValue
    @Text(required = false)
    @Getter
    private String text;

    private TextLine() {
    }

    public TextLine(String text) {
        this.text = text;
        this.height = "Single";
        this.width = "Single";
    }

    public TextLine(String text, String height, String width) {
        this.text = text;
        this.width = width;
        this.height = height;
    }

    public eu.elnerex.mapi.core.payment.TextLine toCoreTextLine() {
        return new eu.elnerex.mapi.core.payment.TextLine(this.text, toTextLineFormatting(this.height), toTextLineFormatting(this.width), this.menuItem);
    }

    /**
     * Only a value equal to double after trimming, ignoring case, gives DOUBLE; null, empty or any
     * other text gives SINGLE. For example, " Double " becomes DOUBLE while "Triple" falls back to
     * SINGLE.
     */
    private TextlineFormatting toTextLineFormatting(String text) {
        if (ObjectUtils.isNotEmpty(text) && text.trim().equalsIgnoreCase("double")) {
            return TextlineFormatting.DOUBLE;
        } else {
            return TextlineFormatting.SINGLE;
        }
    }
}

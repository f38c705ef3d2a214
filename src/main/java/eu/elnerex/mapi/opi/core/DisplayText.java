/*
 * Maps an element whose only content is its text, for both JAXB and Simple XML. The protected
 * no-argument constructor leaves the text unset for readers and subclasses to fill.
 */
package eu.elnerex.mapi.opi.core;

import hidden.jakarta.xml.bind.annotation.XmlValue;
import hidden.org.simpleframework.xml.Text;

import lombok.Getter;
import lombok.experimental.Accessors;
import lombok.experimental.SuperBuilder;

/**
 * A text for a display, carried as the element's text.
 */
@SuperBuilder
public class DisplayText {

    /**
     * With required set to false, an empty element reads back with a null text instead of failing.
     */
    @XmlValue
    @Text(required = false)
    @Getter
    @Accessors(fluent = true)
    private String text;

    protected DisplayText() {
    }

    public DisplayText(String text) {
        this.text = text;
    }
}

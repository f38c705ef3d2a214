/*
 * Extends DisplayText with optional TextID and LanguageCode attributes, set through the
 * three-argument constructor or the Lombok super-builder.
 */
package eu.elnerex.mapi.opi.core;

import hidden.jakarta.xml.bind.annotation.XmlAttribute;
import hidden.org.simpleframework.xml.Attribute;

import lombok.Getter;
import lombok.experimental.Accessors;
import lombok.experimental.SuperBuilder;

@SuperBuilder
public class MainText extends DisplayText {
    /**
     * With no name given, JAXB takes the attribute name from the field, textID, while Simple XML
     * uses TextID; LanguageCode below has the same split.
     */
    @XmlAttribute
    @Attribute(name = "TextID", required = false)
    @Getter
    @Accessors(fluent = true)
    private String textID;

    @XmlAttribute
    @Attribute(name = "LanguageCode", required = false)
    @Getter
    @Accessors(fluent = true)
    private String languageCode;

    private MainText() {
        super();
    }

    public MainText(String text) {
        super(text);
    }

    public MainText(String text, String textID, String languageCode) {
        super(text);
        this.textID = textID;
        this.languageCode = languageCode;
    }
}

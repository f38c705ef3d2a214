/*
 * Maps a pre-authorisation reference element whose text content is the reference, with an optional
 * Version attribute alongside it; both stay null when absent.
 */
package eu.elnerex.mapi.opi.core.preAuthorisation;

import hidden.jakarta.xml.bind.annotation.XmlAttribute;
import hidden.jakarta.xml.bind.annotation.XmlValue;
import hidden.org.simpleframework.xml.Attribute;
import hidden.org.simpleframework.xml.Text;

import lombok.Builder;
import lombok.Getter;
import lombok.experimental.Accessors;

public class PreAuthReference {

    /**
     * JAXB names this attribute version after the field, while Simple XML reads Version.
     */
    @XmlAttribute
    @Attribute(name = "Version", required = false)
    @Getter
    @Accessors(fluent = true)
    private String version;

    @XmlValue
    @Text(required = false)
    @Getter
    @Accessors(fluent = true)
    private String authReference;

    @Builder
    public PreAuthReference(String version, String authReference) {
        this.version = version;
        this.authReference = authReference;
    }
    public PreAuthReference() {}
}

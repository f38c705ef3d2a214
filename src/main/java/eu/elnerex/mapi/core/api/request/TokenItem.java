/*
 * Binds the TokenPurpose, Token and SecretID attributes of a token entry; the purpose is stored as
 * its raw string and is converted to a TokenPurpose by tokenPurpose() on each call.
 */
package eu.elnerex.mapi.core.api.request;

import hidden.jakarta.xml.bind.annotation.XmlAttribute;
import hidden.org.simpleframework.xml.Attribute;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Private, so other classes can create instances only through builder().
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class TokenItem {

    @XmlAttribute
    @Attribute(name = "TokenPurpose", required = false)
    private String tokenPurpose;

    @XmlAttribute
    @Attribute(name = "Token", required = false)
    private String token;

    @XmlAttribute
    @Attribute(name = "SecretID", required = false)
    private String secretID;

    public String token() {
        return this.token;
    }

    public String secretID() {
        return this.secretID;
    }

    public TokenPurpose tokenPurpose() {
        return TokenPurpose.byValue(this.tokenPurpose);
    }

    /**
     * The generated builder takes the purpose as a plain String, not as a TokenPurpose.
     */
    @Builder
    private TokenItem(String tokenPurpose, String token, String secretID) {
        this.tokenPurpose = tokenPurpose;
        this.token = token;
        this.secretID = secretID;
    }

}

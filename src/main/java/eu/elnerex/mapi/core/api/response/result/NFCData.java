package eu.elnerex.mapi.core.api.response.result;

import hidden.org.simpleframework.xml.Attribute;
import hidden.org.simpleframework.xml.Element;

import lombok.ToString;

/**
 * Contactless card data: in a request, whether the card UID is wanted; in a response, the UID.
 */
@ToString
public class NFCData {

    @Attribute(name = "ReadUID", required = false)
    private Boolean readUID;

    @Element(name = "UID", required = false)
    public String UID;

    private NFCData() {}

    public NFCData(String uid) {
        this.UID = uid;
    }

    public NFCData(boolean readUID) {
        this.readUID = readUID;
    }
}

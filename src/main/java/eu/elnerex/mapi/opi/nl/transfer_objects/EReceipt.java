package eu.elnerex.mapi.opi.nl.transfer_objects;

import eu.elnerex.mapi.core.payment.eReceipt.EReceiptUrlStatus;

import hidden.jakarta.xml.bind.annotation.XmlAttribute;
import hidden.jakarta.xml.bind.annotation.XmlValue;
import hidden.org.simpleframework.xml.Attribute;
import hidden.org.simpleframework.xml.Text;

public class EReceipt {

    @XmlValue
    @Text(required = false)
    private String url;

    @XmlAttribute
    @Attribute(name = "UrlResult", required = false)
    private Integer status;

    /**
     * Maps the numeric UrlResult through its text form, so it relies on status having been read.
     */
    public EReceiptUrlStatus status() {
        return EReceiptUrlStatus.findByValue(status.toString());
    }

    public String url() {
        return url;
    }

    /**
     * Calls status(), so it also needs UrlResult to have been present.
     */
    @Override
    public String toString() {
        return "EReceipt{" +
                "url ='" + url + '\'' +
                ", status ='" + status() + '\'';
    }
}

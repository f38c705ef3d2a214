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
     * Maps the numeric UrlResult through its text form. Without UrlResult the status is unknown:
     * null.
     */
    public EReceiptUrlStatus status() {
        return status == null ? null : EReceiptUrlStatus.findByValue(status.toString());
    }

    public String url() {
        return url;
    }

    /**
     * Calls status(), so a missing UrlResult shows as null.
     */
    @Override
    public String toString() {
        return "EReceipt{" +
                "url ='" + url + '\'' +
                ", status ='" + status() + '\'';
    }
}

/*
 * Models a ReaderStatus element whose Reader attribute names the reader and whose text content is
 * the status. The constructor is private, so code outside this class creates instances only
 * through the nested Builder, which fills one instance and hands it over.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import hidden.jakarta.xml.bind.annotation.XmlAttribute;
import hidden.jakarta.xml.bind.annotation.XmlValue;
import hidden.org.simpleframework.xml.Attribute;
import hidden.org.simpleframework.xml.Root;
import hidden.org.simpleframework.xml.Text;

@Root(name = "ReaderStatus")
public class ReaderStatus {

    @XmlAttribute
    @Attribute(name = "Reader", required = false)
    private String reader;

    @XmlValue
    @Text
    private String readerStatus;

    private ReaderStatus() {
    }

    public String getReader() {
        return reader;
    }

    public String getValue() {
        return readerStatus;
    }

    public static class Builder {

        private ReaderStatus underConstruction = new ReaderStatus();

        public Builder reader(String reader) {
            underConstruction.reader = reader;
            return this;
        }

        public Builder readerStatus(String readerStatus) {
            underConstruction.readerStatus = readerStatus;
            return this;
        }

        public ReaderStatus build() {
            ReaderStatus value = underConstruction;
            // Clearing the reference makes the builder single-use: setter calls after build throw
            // NullPointerException, and a second build returns null, so the built object cannot be
            // altered through the builder.
            underConstruction = null;
            return value;
        }
    }
}

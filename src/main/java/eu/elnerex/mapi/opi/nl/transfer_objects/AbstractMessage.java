/*
 * Holds the root attributes shared by the request and response message types that extend it,
 * annotated for both JAXB (XmlAttribute) and Simple XML (Attribute) so either serializer writes
 * the same attributes. Subclasses are built through SuperBuilder, and accessors are fluent, so
 * values read as requestId() rather than getRequestId().
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.util.Id;

import hidden.jakarta.xml.bind.annotation.XmlAttribute;
import hidden.org.simpleframework.xml.Attribute;
import hidden.org.simpleframework.xml.Namespace;
import hidden.org.simpleframework.xml.NamespaceList;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;
import lombok.experimental.SuperBuilder;

@Accessors(fluent = true)
@Getter
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
@NamespaceList(@Namespace(reference = "http://www.nrf-arts.org/IXRetail/namespace"))
public class AbstractMessage {

    /**
     * Final with an initializer, so Lombok's all-args constructor and builder leave it out and
     * every instance carries this fixed namespace value.
     */
    @XmlAttribute
    private final String xmlns = "http://www.nrf-arts.org/IXRetail/namespace";
    @XmlAttribute
    @Attribute(name = "RequestID")
    @Builder.Default
    private String requestId = Id.generate();
    @XmlAttribute
    @Attribute(name = "WorkstationID", required = false)
    private String workstationId;
    @XmlAttribute
    @Attribute(name = "ReferenceNumber", required = false)
    private Integer referenceNumber;
    @XmlAttribute
    @Attribute(name = "RequestType", required = false)
    protected String requestType;
    /**
     * Carries only the Simple XML annotation, so JAXB does not write it as an attribute.
     */
    @Attribute(name = "E-Journal", required = false)
    private String eJournal;
    @XmlAttribute
    @Attribute(name = "ApplicationID", required = false)
    private String applicationID;

    /**
     * Declaring this method stops Lombok from generating the String getter of the same name, so
     * requestType() returns the enum; the lookup result is unwrapped with get(), so the stored
     * string must match a known RequestType value.
     */
    public RequestType requestType() {
        return RequestType.findByValue(this.requestType).get();
    }
}

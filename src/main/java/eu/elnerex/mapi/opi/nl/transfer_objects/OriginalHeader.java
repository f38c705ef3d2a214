/*
 * Echoes the header attributes of an earlier request, all optional and stored as raw text.
 * Instances come from the XML binders or from the Lombok builder on the private constructor. The
 * getters for request type and overall result convert that text to enum types on every call, so
 * the conversion does not happen when the header is parsed.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import eu.elnerex.mapi.core.RequestType;

import hidden.jakarta.xml.bind.annotation.XmlAttribute;
import hidden.org.simpleframework.xml.Attribute;

import lombok.Builder;

public class OriginalHeader {

    private OriginalHeader() {
    }

    @Builder
    private OriginalHeader(
            String workstationId,
            String requestId,
            String requestType,
            String overallResult) {
        this.workstationId = workstationId;
        this.requestId = requestId;
        this.requestType = requestType;
        this.overallResult = overallResult;
    }

    @Attribute(name = "WorkstationID", required = false)
    @XmlAttribute
    private String workstationId;

    @Attribute(name = "RequestID", required = false)
    @XmlAttribute
    private String requestId;

    @Attribute(name = "RequestType", required = false)
    @XmlAttribute
    private String requestType;

    @Attribute(name = "OverallResult", required = false)
    @XmlAttribute
    private String overallResult;

    public String workstationId() {
        return workstationId;
    }

    public String requestId() {
        return requestId;
    }

    /**
     * Looks the stored text up with RequestType.findByValue and unwraps the result with get;
     * overallResult below does the same through OverallResultType.
     */
    public RequestType requestType() {
        return RequestType.findByValue(requestType).get();
    }

    public OverallResultType overallResult() {
        return OverallResultType.findByValue(overallResult).get();
    }
}

/*
 * Filled only by the XML reader: it is created through the no-argument constructor and has getters
 * but no setters. All four attributes are optional and stay null when missing.
 */
package eu.elnerex.mapi.core.payment;

import eu.elnerex.mapi.core.RequestType;

import hidden.org.simpleframework.xml.Attribute;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The header of the request a repeated response answers.
 */
@Getter
@ToString
@NoArgsConstructor
@Accessors(fluent = true)
public class OriginalHeader {
    /**
     * Typed as RequestType rather than text, so the XML reader must convert the attribute value.
     */
    @Attribute(name = "RequestType", required = false)
    private RequestType requestType;

    @Attribute(name = "RequestID", required = false)
    private String requestId;

    @Attribute(name = "WorkstationID", required = false)
    private String workstationId;

    @Attribute(name = "OverallResult", required = false)
    private String overallResult;
}

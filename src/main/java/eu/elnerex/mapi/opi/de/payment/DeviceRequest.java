/*
 * Holds a terminal's device request as parsed from XML, exposed through fluent getters.
 */
package eu.elnerex.mapi.opi.de.payment;

import hidden.org.simpleframework.xml.Attribute;
import hidden.org.simpleframework.xml.ElementList;
import hidden.org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * Output the terminal asks the POS to show, print or play while a request runs.
 */
@Root(name = "DeviceRequest")
@Getter
@Accessors(fluent = true)
public class DeviceRequest {

    @Attribute(name = "RequestType", required = false)
    private String requestType;

    /**
     * The request type and ID are copied unchanged into the DeviceResponse.
     */
    @Attribute(name = "RequestID", required = false)
    private String requestId;

    @Attribute(name = "WorkstationID", required = false)
    private String workstationId;

    /**
     * Each inline Output element becomes one entry; the list starts empty, and
     * DeviceResponse.success answers each entry.
     */
    @ElementList(inline = true, entry = "Output", required = false)
    private List<Output> outputs = new ArrayList<>();
}

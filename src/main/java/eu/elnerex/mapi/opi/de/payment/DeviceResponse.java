/*
 * Builds the POS's answer to a device request; success copies the request's identity and answers
 * every output.
 */
package eu.elnerex.mapi.opi.de.payment;

import hidden.org.simpleframework.xml.Attribute;
import hidden.org.simpleframework.xml.ElementList;
import hidden.org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The POS's answer to a device request.
 */
@Root(name = "DeviceResponse")
public class DeviceResponse {

    @Attribute(name = "RequestType", required = false)
    private String requestType;

    @Attribute(name = "RequestID", required = false)
    private String requestId;

    @Attribute(name = "WorkstationID", required = false)
    private String workstationId;

    /**
     * OverallResult is the only required attribute; success sets it to "Success".
     */
    @Attribute(name = "OverallResult")
    private String overallResult;

    @ElementList(inline = true, entry = "Output", required = false)
    private List<Output> outputs;

    /** Every output of the request done: Success for each of its targets. */
    public static DeviceResponse success(DeviceRequest deviceRequest, String workstationId) {
        DeviceResponse response = new DeviceResponse();
        response.requestType = deviceRequest.requestType();
        response.requestId = deviceRequest.requestId();
        // The workstation ID comes from the caller, not from the request.
        response.workstationId = workstationId;
        response.overallResult = "Success";
        // One Output per requested output, with the same target and "Success". Example: a request
        // with a display and a printer output gets two Success outputs, for the display and the
        // printer.
        response.outputs = deviceRequest.outputs().stream()
                .map(output -> new Output(output.deviceTarget(), "Success", null, new ArrayList<>(), null, null))
                .collect(Collectors.toList());
        return response;
    }
}

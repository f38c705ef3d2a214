package eu.elnerex.mapi.opi.de.payment;

import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.payment.OriginalHeader;
import eu.elnerex.mapi.core.requests.ResultState;

import hidden.org.simpleframework.xml.Attribute;
import hidden.org.simpleframework.xml.Element;

/**
 * What every OPI DE response carries: the type and ids of the request it answers, its overall
 * result and, for a repeated message, the header of the original request.
 */
public abstract class Response {

    @Attribute(name = "RequestType", required = false)
    protected RequestType requestType;

    @Attribute(name = "RequestID", required = false)
    protected String requestId;

    @Attribute(name = "WorkstationID", required = false)
    protected String workstationId;

    @Attribute(name = "OverallResult", required = false)
    protected String overallResult;

    @Element(name = "OriginalHeader", required = false)
    protected OriginalHeader originalHeader;

    public ResultState overallResult() {
        return ResultState.from(overallResult);
    }

    public RequestType requestType() {
        return requestType;
    }

    public String requestId() {
        return requestId;
    }

    public String workstationId() {
        return workstationId;
    }
}

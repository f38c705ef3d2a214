/*
 * Builds OPI DE ServiceRequest messages only through static factories, because the constructor is
 * private. Each factory starts from of, which sets the type, the workstation, a new request id and
 * the POS data. The other factories then set or override single fields. The optional elements stay
 * unset unless a caller chains the fluent setters Lombok generates for the fields declared here,
 * or privateData for the inherited field.
 */
package eu.elnerex.mapi.opi.de.payment;

import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.api.response.result.privateData.DefaultPrivateData;
import eu.elnerex.mapi.core.Workstation;
import eu.elnerex.mapi.core.payment.SocketMode;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.terminal.SalesType;
import eu.elnerex.mapi.core.util.Id;

import hidden.org.simpleframework.xml.Attribute;
import hidden.org.simpleframework.xml.Element;
import hidden.org.simpleframework.xml.Root;

import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * An OPI DE administration request. The optional elements carry what some requests need: the
 * sales to show, the TMS job, the agent and its command, the menu path.
 */
@Root(name = "ServiceRequest")
@Setter
@Accessors(fluent = true, chain = true)
public class ServiceRequest extends Request {

    @Attribute(name = "ApplicationID", required = false)
    private String applicationId;

    @Element(name = "SalesType", required = false)
    private SalesType salesType;

    @Element(name = "JobName", required = false)
    private String jobName;

    @Element(name = "Command", required = false)
    private String command;

    @Element(name = "MenuPath", required = false)
    private String menuPath;

    /**
     * Private, so every instance comes from of and has a request id and POS data.
     */
    private ServiceRequest() {
    }

    /** A request of the given type from the terminal's workstation, with a new request id. */
    public static ServiceRequest of(RequestType requestType, ExternalTerminal terminal) {
        ServiceRequest request = new ServiceRequest();
        request.requestType = requestType;
        request.workstationId = Workstation.id(terminal.workstationId());
        request.requestId = Id.generate();
        // POS data is always present; only its language code depends on the terminal having one.
        request.posData = new POSData();
        if (terminal.languageCode() != null) {
            request.posData.setLanguageCode(terminal.languageCode().value());
        }
        return request;
    }

    public static ServiceRequest getStatus(ExternalTerminal terminal) {
        return of(RequestType.GET_STATUS, terminal);
    }

    /** Sent with the workstation id exactly as given. */
    public static ServiceRequest repeatLastMessage(String workstationId, SocketMode socketMode, ExternalTerminal terminal) {
        ServiceRequest request = of(RequestType.REPEAT_LAST_MESSAGE, terminal);
        // Replaces the id that of derived through Workstation.id with the raw value given here.
        request.workstationId = workstationId;
        // Only SINGLE gives "true". Any other mode, including null, gives "false", since
        // SINGLE.equals(null) is false.
        request.elmeTunnelCallback = SocketMode.SINGLE.equals(socketMode) ? "true" : "false";
        return request;
    }

    public static ServiceRequest showSales(ExternalTerminal terminal, SalesType salesType) {
        ServiceRequest request = of(RequestType.SHOW_SALES, terminal);
        request.salesType = salesType;
        return request;
    }

    public static ServiceRequest elmeExecuteCronJobs(ExternalTerminal terminal) {
        return of(RequestType.ELME_EXECUTE_CRON_JOBS, terminal);
    }

    public String requestId() {
        return requestId;
    }

    public ServiceRequest privateData(DefaultPrivateData privateData) {
        this.privateData = privateData;
        return this;
    }
}

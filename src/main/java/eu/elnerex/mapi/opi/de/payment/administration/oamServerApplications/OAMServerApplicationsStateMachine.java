/*
 * Asks the terminal to list its OAM server applications. The request is an ADMINISTRATION service
 * request with private data of type "OAMServerApplications". oamServerApplications runs it through
 * the shared flow in the OAM_SERVER_APPLICATIONS state, and failures come back as
 * PAYMENT_ADMINISTRATION_ERROR.
 */
package eu.elnerex.mapi.opi.de.payment.administration.oamServerApplications;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.api.response.result.privateData.DefaultPrivateData;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.util.XmlSerializer;
import eu.elnerex.mapi.opi.core.OpiService;
import eu.elnerex.mapi.opi.de.payment.ServiceRequest;
import eu.elnerex.mapi.opi.de.payment.administration.OPIDEServiceRequestStateMachine;

/**
 * Asks the terminal which applications its OAM server offers; the result lists them.
 */
public class OAMServerApplicationsStateMachine extends OPIDEServiceRequestStateMachine {

    public OAMServerApplicationsStateMachine(XmlSerializer serializer, OpiService opiService, ExternalTerminal terminal) {
        // The private data type, not the request type, marks this request; without it the same
        // ADMINISTRATION type is used for the TMS job request.
        super(serializer, opiService, terminal, ServiceRequest.of(RequestType.ADMINISTRATION, terminal).privateData(DefaultPrivateData.builder().type("OAMServerApplications").build()), State.OAM_SERVER_APPLICATIONS, MAPIError.PAYMENT_ADMINISTRATION_ERROR);
    }

    public void oamServerApplications(TerminalDelegate delegate) {
        start(delegate);
    }
}

/*
 * Has the terminal run a job of its terminal management system. The constructor builds an
 * ADMINISTRATION service request that carries the job name, and callTMS starts the inherited flow.
 * Failures are reported as CONTACT_TMS_ERROR.
 */
package eu.elnerex.mapi.opi.de.payment.administration.callTMS;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.util.XmlSerializer;
import eu.elnerex.mapi.opi.core.OpiService;
import eu.elnerex.mapi.opi.de.payment.ServiceRequest;
import eu.elnerex.mapi.opi.de.payment.administration.OPIDEServiceRequestStateMachine;

/**
 * Asks the terminal to contact its terminal management system and run the named job.
 */
public class CallTMSStateMachine extends OPIDEServiceRequestStateMachine {

    public CallTMSStateMachine(XmlSerializer serializer, OpiService opiService, String jobName, ExternalTerminal terminal) {
        // The job name is the only field added to the plain ADMINISTRATION request. The OAM server
        // applications request uses the same request type but carries a private data type instead.
        super(serializer, opiService, terminal, ServiceRequest.of(RequestType.ADMINISTRATION, terminal).jobName(jobName), State.SEND_CALLTMS_MESSAGE, MAPIError.CONTACT_TMS_ERROR);
    }

    public void callTMS(TerminalDelegate delegate) {
        start(delegate);
    }
}

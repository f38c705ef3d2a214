/*
 * Has the terminal check a password at the password level configured on the terminal. The level is
 * read once, when the machine is built, and goes into the request's private data. checkPassword
 * then runs the shared service request flow with the SEND_CHECK_PASSWORD_MESSAGE state. Failures
 * are reported as PAYMENT_ADMINISTRATION_ERROR.
 */
package eu.elnerex.mapi.opi.de.payment.administration.checkPassword;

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
 * Has the terminal check the password of the terminal's password level; the result carries the
 * check and the level.
 */
public class CheckPasswordStateMachine extends OPIDEServiceRequestStateMachine {

    public CheckPasswordStateMachine(XmlSerializer serializer, OpiService opiService, ExternalTerminal terminal) {
        // A terminal without a password level still sends private data, with a null level. The
        // check keeps value() from being called on null.
        super(serializer, opiService, terminal, ServiceRequest.of(RequestType.CHECK_PASSWORD, terminal)
                        .privateData(DefaultPrivateData.builder().passwordLevel(terminal.passwordLevel() == null ? null : terminal.passwordLevel().value()).build()),
                State.SEND_CHECK_PASSWORD_MESSAGE, MAPIError.PAYMENT_ADMINISTRATION_ERROR);
    }

    public void checkPassword(TerminalDelegate delegate) {
        start(delegate);
    }
}

/*
 * Base for abort flows. It sends an ABORT_REQUEST that carries only the workstation id and POS
 * data, and maps any response, successful or not, to an administration result whose state is the
 * overall result. It never asks for signatures or customer identification. The silentAbort flag is
 * not read here; subclasses use it to change the request.
 */
package eu.elnerex.mapi.opi.nl.state_machines.abortStateMachine;

import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.core.util.LogRequest;
import eu.elnerex.mapi.core.util.LogStatus;
import eu.elnerex.mapi.core.util.LogType;
import eu.elnerex.mapi.opi.nl.domain.Result;
import eu.elnerex.mapi.opi.nl.state_machines.AbstractOpiNlStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.OpiNlStateMachineContext;
import eu.elnerex.mapi.opi.nl.transfer_objects.AbstractServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.CardServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.CardServiceResponse;

public abstract class AbortStateMachine extends AbstractOpiNlStateMachine<AbortStateMachine, CardServiceResponse> {
    /**
     * Defaults to false; it is read only by subclasses, such as the unattended abort, which set it
     * through their builders.
     */
    protected boolean silentAbort = false;

    @Override
    protected AbstractServiceRequest getServiceRequest(OpiNlStateMachineContext context) {
        return CardServiceRequest.builder()
                .requestType(RequestType.ABORT_REQUEST.value())
                .workstationId(context().workstationId())
                .posData(context.posData())
                .build();
    }

    @Override
    protected Class<CardServiceResponse> getServiceResponseClass() {
        return CardServiceResponse.class;
    }

    @Override
    protected boolean requestCustomerSignature(CardServiceResponse serviceResponse) {
        return false;
    }

    @Override
    protected boolean requestMerchantSignature(CardServiceResponse serviceResponse) {
        return false;
    }

    @Override
    protected boolean requestCustomerIdentification(CardServiceResponse serviceResponse) {
        return false;
    }

    @Override
    protected Result convertServiceResponseToSuccessResult(CardServiceResponse serviceResponse) {
        // If the context has no terminal, the protocol falls back to OPI_NL so that logging still
        // works.
        ElkLogger.instance().log(
                LogRequest.builder()
                        .terminal_action_type("abort")
                        .protocol(context().terminal() != null ? context().terminal().terminalType().toString() : ExternalTerminal.TerminalType.OPI_NL.toString())
                        .terminal_action_result(serviceResponse.overallResultType().value())
                        .terminal_action_status(LogStatus.COMPLETED)
                        .type(LogType.TERMINAL_ACTION)
                        .build());

        return Result.builder()
                .initialiseAsAdministrationResult()
                .withRequestType(serviceResponse.requestType())
                .withState(serviceResponse.overallResultType().value())
                .build();
    }

    @Override
    protected Result convertServiceResponseToFailureResult(CardServiceResponse serviceResponse) {
        // A failed abort gets the same administration result and is also logged with status
        // COMPLETED.
        return convertServiceResponseToSuccessResult(serviceResponse);
    }

}

/*
 * Runs a suspend on the terminal through the shared OPI state machine. It sends a SUSPEND service
 * request with the workstation and POS data, asks for no signatures or identification, and turns
 * the terminal's response into an administration result.
 */
package eu.elnerex.mapi.opi.nl.state_machines;

import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.core.util.LogRequest;
import eu.elnerex.mapi.core.util.LogStatus;
import eu.elnerex.mapi.core.util.LogType;
import eu.elnerex.mapi.opi.nl.domain.Result;
import eu.elnerex.mapi.opi.nl.transfer_objects.AbstractServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.ServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.ServiceResponse;

public class SuspendStateMachine extends AbstractOpiNlStateMachine<SuspendStateMachine, ServiceResponse> {

    @Override
    protected AbstractServiceRequest getServiceRequest(OpiNlStateMachineContext stateMachineContext) {
        // Unlike the menu request, this request sets no target and only the request type,
        // workstation and POS data.
        return ServiceRequest.builder()
                .requestType(RequestType.SUSPEND.value())
                .workstationId(stateMachineContext.workstationId())
                .posData(stateMachineContext.posData())
                .build();
    }

    @Override
    protected Class<ServiceResponse> getServiceResponseClass() {
        return ServiceResponse.class;
    }

    @Override
    protected boolean requestCustomerSignature(ServiceResponse serviceResponse) {
        return false;
    }

    @Override
    protected boolean requestMerchantSignature(ServiceResponse serviceResponse) {
        return false;
    }

    @Override
    protected boolean requestCustomerIdentification(ServiceResponse serviceResponse) {
        return false;
    }

    @Override
    protected Result convertServiceResponseToSuccessResult(ServiceResponse serviceResponse) {
        // Logs the completed suspend action with the terminal's protocol and the response's
        // overall result.
        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type("suspend")
                .protocol(context().terminal().terminalType().toString())
                .terminal_action_result(serviceResponse.overallResultType().value())
                .terminal_action_status(LogStatus.COMPLETED)
                .type(LogType.TERMINAL_ACTION)
                .build());

        return Result.builder().initialiseAsAdministrationResult()
                .withRequestType(serviceResponse.requestType())
                .withState(serviceResponse.overallResultType().value())
                .build();
    }

    @Override
    protected Result convertServiceResponseToFailureResult(ServiceResponse serviceResponse) {
        // Failure is reported exactly like success, so both paths log the action and copy the
        // request type and overall result into the result.
        return convertServiceResponseToSuccessResult(serviceResponse);
    }

    public static class Builder extends AbstractAdministrationFlowBuilder<SuspendStateMachine, Builder, ServiceResponse> {
        @Override
        protected SuspendStateMachine createConstruction() {
            // Supplies new instances to the administration flow builder.
            return new SuspendStateMachine();
        }
    }
}

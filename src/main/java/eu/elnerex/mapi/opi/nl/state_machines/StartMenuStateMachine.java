/*
 * Asks the terminal to show its start menu. It sends a START_MENU service request aimed at the
 * LOCAL target and maps the ServiceResponse to an administration Result holding the state and
 * request type. Success and failure share one conversion, which logs a completed "display start
 * menu" terminal action. No signature or identification is requested.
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
import eu.elnerex.mapi.opi.nl.transfer_objects.TargetType;

public class StartMenuStateMachine extends AbstractOpiNlStateMachine<StartMenuStateMachine, ServiceResponse> {

    @Override
    protected AbstractServiceRequest getServiceRequest(OpiNlStateMachineContext context) {
        // Carries no payment data, only the request type, the LOCAL target, and the context's
        // workstation id and POS data.
        return ServiceRequest.builder()
                .requestType(RequestType.START_MENU.value())
                .target(TargetType.LOCAL.value())
                .workstationId(context.workstationId())
                .posData(context.posData())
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
        // The log entry is written before the result is built, with status COMPLETED whatever the
        // overall result was.
        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type("display start menu")
                .protocol(context().terminal().terminalType().toString())
                .terminal_action_result(serviceResponse.overallResultType().value())
                .terminal_action_status(LogStatus.COMPLETED)
                .type(LogType.TERMINAL_ACTION)
                .build());
        return Result.builder()
                .initialiseAsAdministrationResult()
                .withState(serviceResponse.overallResultType().value())
                .withRequestType(serviceResponse.requestType())
                .build();
    }

    @Override
    protected Result convertServiceResponseToFailureResult(ServiceResponse serviceResponse) {
        // Failures use the success conversion, so both outcomes produce the same logging and the
        // same result shape.
        return convertServiceResponseToSuccessResult(serviceResponse);
    }

    /**
     * Supplies a fresh StartMenuStateMachine to the administration-flow builder; no extra settings
     * are needed.
     */
    public static class Builder extends AbstractAdministrationFlowBuilder<StartMenuStateMachine, Builder, ServiceResponse> {

        @Override
        protected StartMenuStateMachine createConstruction() {
            return new StartMenuStateMachine();
        }
    }
}

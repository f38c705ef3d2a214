/*
 * Builds an online-agent service request tagged with the application ID "Flexo" for the terminal
 * workstation, and turns the terminal's reply into an administration Result. The request carries
 * only the request type, the workstation ID and the fixed application ID, with no private data or
 * POS data. The signature and identification hooks return false for every response. The success
 * and failure conversions each write the same terminal-action log entry, then build a Result from
 * the response's request type and overall result value. Instances are created through the nested
 * Builder, which adds no settings of its own.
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

public class FlexoStateMachine extends AbstractOpiNlStateMachine<FlexoStateMachine, ServiceResponse> {

    /**
     * The request type comes from the enum's toString(), and the workstation ID is the only value
     * taken from the context.
     */
    @Override
    protected AbstractServiceRequest getServiceRequest(final OpiNlStateMachineContext context) {
        return ServiceRequest.builder()
                .requestType(RequestType.ONLINE_AGENT.toString())
                .workstationId(context.workstationId())
                .applicationID("Flexo")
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

    /**
     * Both outcome converters log with status COMPLETED, so their log entries differ only in the
     * overall result value written to terminal_action_result.
     */
    @Override
    protected Result convertServiceResponseToSuccessResult(final ServiceResponse serviceResponse) {
        ElkLogger.instance().log(LogRequest
                .builder()
                .terminal_action_type("flexo")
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

    /**
     * Builds the same fields as the success path; no decline or diagnosis information is copied
     * from the response.
     */
    @Override
    protected Result convertServiceResponseToFailureResult(final ServiceResponse serviceResponse) {
        ElkLogger.instance().log(LogRequest
                .builder()
                .terminal_action_type("flexo")
                .protocol(context().terminal().terminalType().toString())
                .terminal_action_result(serviceResponse.overallResultType().value())
                .terminal_action_status(LogStatus.COMPLETED)
                .type(LogType.TERMINAL_ACTION)
                .build());
        return Result
                .builder()
                .initialiseAsAdministrationResult()
                .withRequestType(serviceResponse.requestType())
                .withState(serviceResponse.overallResultType().value()).build();
    }

    public static class Builder extends AbstractAdministrationFlowBuilder<FlexoStateMachine, FlexoStateMachine.Builder, ServiceResponse> {

        @Override
        protected FlexoStateMachine createConstruction() {
            return new FlexoStateMachine();
        }
    }
}

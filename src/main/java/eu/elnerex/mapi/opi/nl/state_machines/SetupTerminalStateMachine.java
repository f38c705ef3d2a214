/*
 * Asks the terminal to run its setup. It sends a SETUP_TERMINAL service request carrying the
 * tracking id and setup URL from a SetupTerminalRequest, then maps the ServiceResponse into an
 * administration Result. Builder.setupTerminalRequest must be called before getServiceRequest
 * runs, because that method reads the stored request without a null check. Success results carry
 * the challenge URL and tracking id from the response, while failure results carry only the state.
 * Both paths log the same completed "setup terminal" terminal action, and no signature or
 * identification is ever requested.
 */
package eu.elnerex.mapi.opi.nl.state_machines;

import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.api.request.SetupTerminalRequest;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.core.util.LogRequest;
import eu.elnerex.mapi.core.util.LogStatus;
import eu.elnerex.mapi.core.util.LogType;
import eu.elnerex.mapi.opi.nl.domain.Result;
import eu.elnerex.mapi.opi.nl.transfer_objects.AbstractServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.ServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.ServiceResponse;

public class SetupTerminalStateMachine extends AbstractOpiNlStateMachine<SetupTerminalStateMachine, ServiceResponse> {

    /**
     * Set only through the Builder and read when the request is built; it is not changed
     * afterwards.
     */
    private SetupTerminalRequest setupTerminalRequest;

    @Override
    protected AbstractServiceRequest getServiceRequest(OpiNlStateMachineContext context) {
        // Workstation id and POS data come from the context; the tracking id and setup URL come
        // from the stored SetupTerminalRequest.
        return ServiceRequest.builder()
                .requestType(RequestType.SETUP_TERMINAL.value())
                .workstationId(context.workstationId())
                .posData(context.posData())
                .trackingId(setupTerminalRequest.trackingId())
                .setupUrl(setupTerminalRequest.setupUrl())
                .build();
    }

    @Override
    protected Class<ServiceResponse> getServiceResponseClass() {
        return ServiceResponse.class;
    }

    /**
     * None of the three prompt hooks depends on the response; setup never asks for a signature or
     * identification.
     */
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
        // Logs before building the result; the overall result value is what separates outcomes in
        // the log.
        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type("setup terminal")
                .protocol(context().terminal().terminalType().toString())
                .terminal_action_result(serviceResponse.overallResultType().value())
                .terminal_action_status(LogStatus.COMPLETED)
                .type(LogType.TERMINAL_ACTION)
                .build());
        return Result.builder()
                .initialiseAsAdministrationResult()
                .withState(serviceResponse.overallResultType().value())
                .challengeUrl(serviceResponse.challengeUrl())
                .trackingId(serviceResponse.trackingId())
                .build();
    }

    @Override
    protected Result convertServiceResponseToFailureResult(ServiceResponse serviceResponse) {
        // Same log entry as on success, status COMPLETED included, so only terminal_action_result
        // shows that this path was a failure.
        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type("setup terminal")
                .protocol(context().terminal().terminalType().toString())
                .terminal_action_result(serviceResponse.overallResultType().value())
                .terminal_action_status(LogStatus.COMPLETED)
                .type(LogType.TERMINAL_ACTION)
                .build());
        // Unlike the success result, this one carries no challenge URL or tracking id.
        return Result.builder()
                .initialiseAsAdministrationResult()
                .withState(serviceResponse.overallResultType().value())
                .build();
    }

    public static class Builder extends AbstractAdministrationFlowBuilder<SetupTerminalStateMachine, Builder, ServiceResponse> {

        /**
         * Writes straight into the machine under construction and returns the builder for
         * chaining.
         */
        public Builder setupTerminalRequest(SetupTerminalRequest setupTerminalRequest) {
            construction.setupTerminalRequest = setupTerminalRequest;
            return this;
        }

        @Override
        protected SetupTerminalStateMachine createConstruction() {
            return new SetupTerminalStateMachine();
        }
    }
}

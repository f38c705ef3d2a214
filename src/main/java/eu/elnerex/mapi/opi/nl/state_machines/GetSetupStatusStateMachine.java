/*
 * Asks the terminal for the status of a setup process identified by a tracking ID and maps the
 * reply to an administration Result. The Builder stores the caller's GetSetupStatusRequest in the
 * machine, and getServiceRequest later reads its tracking ID together with the context's
 * workstation ID and POS data. On success the response's tracking ID, process state and setup
 * status state are copied into the Result, with the two states translated through their enums'
 * findByValue lookups. On failure only the overall result value is kept. The signature and
 * identification hooks return false for every response.
 */
package eu.elnerex.mapi.opi.nl.state_machines;

import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.api.request.GetSetupStatusRequest;
import eu.elnerex.mapi.core.api.response.ProcessState;
import eu.elnerex.mapi.core.api.response.SetupStatusResultState;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.core.util.LogRequest;
import eu.elnerex.mapi.core.util.LogStatus;
import eu.elnerex.mapi.core.util.LogType;
import eu.elnerex.mapi.opi.nl.domain.Result;
import eu.elnerex.mapi.opi.nl.transfer_objects.AbstractServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.ServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.ServiceResponse;

public class GetSetupStatusStateMachine extends AbstractOpiNlStateMachine<GetSetupStatusStateMachine, ServiceResponse> {

    /**
     * Set only through Builder.getSetupStatusRequest. getServiceRequest dereferences it, so it
     * must be set before the request is built or a NullPointerException follows.
     */
    private GetSetupStatusRequest getSetupStatusRequest;

    @Override
    protected AbstractServiceRequest getServiceRequest(final OpiNlStateMachineContext context) {
        return ServiceRequest.builder()
                .requestType(RequestType.GET_SETUP_STATUS.value())
                .workstationId(context.workstationId())
                .posData(context.posData())
                .trackingId(getSetupStatusRequest.trackingId())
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
     * The response carries raw values for the process state and the setup status state, and
     * findByValue converts each into the matching enum before it goes into the Result.
     */
    @Override
    protected Result convertServiceResponseToSuccessResult(final ServiceResponse serviceResponse) {
        ElkLogger.instance().log(LogRequest
                .builder()
                .terminal_action_type("get setup status")
                .protocol(context().terminal().terminalType().toString())
                .terminal_action_result(serviceResponse.overallResultType().value())
                .terminal_action_status(LogStatus.COMPLETED)
                .type(LogType.TERMINAL_ACTION)
                .build());
        return Result.builder().initialiseAsAdministrationResult()
                .withState(serviceResponse.overallResultType().value())
                .trackingId(serviceResponse.trackingId())
                .processState(ProcessState.findByValue(serviceResponse.processState()))
                .setupStatusResultState(SetupStatusResultState.findByValue(serviceResponse.setupStatusResultState()))
                .build();
    }

    /**
     * Unlike the success path, the failure Result carries no tracking ID, states or request type,
     * only the overall result value, after the same log entry.
     */
    @Override
    protected Result convertServiceResponseToFailureResult(final ServiceResponse serviceResponse) {
        ElkLogger.instance().log(LogRequest
                .builder()
                .terminal_action_type("get setup status")
                .protocol(context().terminal().terminalType().toString())
                .terminal_action_result(serviceResponse.overallResultType().value())
                .terminal_action_status(LogStatus.COMPLETED)
                .type(LogType.TERMINAL_ACTION)
                .build());
        return Result
                .builder()
                .initialiseAsAdministrationResult()
                .withState(serviceResponse.overallResultType().value()).build();
    }

    public static class Builder extends AbstractAdministrationFlowBuilder<GetSetupStatusStateMachine, GetSetupStatusStateMachine.Builder, ServiceResponse> {

        @Override
        protected GetSetupStatusStateMachine createConstruction() {
            return new GetSetupStatusStateMachine();
        }

        /**
         * Writes the request straight into the machine under construction; it must be called
         * before the machine builds its service request.
         */
        public GetSetupStatusStateMachine.Builder getSetupStatusRequest(GetSetupStatusRequest getSetupStatusRequest) {
            this.construction.getSetupStatusRequest = getSetupStatusRequest;
            return this;
        }

    }
}

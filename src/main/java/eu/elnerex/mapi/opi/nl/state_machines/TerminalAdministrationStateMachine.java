/*
 * Sends configuration settings to the terminal as an ADMINISTRATION service request whose private
 * data has the type SET_CONFIG_DATA. The settings come from the TerminalAdministrationRequest
 * passed to the Builder. The terminal ID, display orientation and local network settings are
 * copied into the context's private data when present, and the request is then built from it. The
 * response becomes an administration result, with the same log entry for success and failure.
 */
package eu.elnerex.mapi.opi.nl.state_machines;

import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.api.request.TerminalAdministrationRequest;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.core.util.LogRequest;
import eu.elnerex.mapi.core.util.LogStatus;
import eu.elnerex.mapi.core.util.LogType;
import eu.elnerex.mapi.opi.nl.domain.Result;
import eu.elnerex.mapi.opi.nl.transfer_objects.AbstractServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.LocalNetworkData;
import eu.elnerex.mapi.opi.nl.transfer_objects.PrivateDataType;
import eu.elnerex.mapi.opi.nl.transfer_objects.ServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.ServiceResponse;

import hidden.org.apache.commons.lang3.ObjectUtils;

public class TerminalAdministrationStateMachine extends AbstractOpiNlStateMachine<TerminalAdministrationStateMachine, ServiceResponse> {

    /**
     * Set only through Builder.administrationRequest. getServiceRequest dereferences it without a
     * null check, so it must be set before the service request is built.
     */
    private TerminalAdministrationRequest terminalAdministrationRequest;

    @Override
    protected AbstractServiceRequest getServiceRequest(OpiNlStateMachineContext stateMachineContext) {
        // ObjectUtils.isNotEmpty is false for null and for empty strings or collections, so absent
        // settings are skipped and are not written into the private data here.
        if (ObjectUtils.isNotEmpty(this.terminalAdministrationRequest.terminalID())) { 
            stateMachineContext.privateData().terminalID(this.terminalAdministrationRequest.terminalID());
        }
        if (ObjectUtils.isNotEmpty(this.terminalAdministrationRequest.displayOrientation())) {
            // The orientation is sent in its value() form.
            stateMachineContext.privateData().displayOrientation(this.terminalAdministrationRequest.displayOrientation().value());
        }
        if (ObjectUtils.isNotEmpty(this.terminalAdministrationRequest.terminalLocalNetworkSettings())) {
            // The six network fields are copied together once the settings object is present,
            // including any that are null inside it.
            stateMachineContext.privateData().localNetworkData(new LocalNetworkData(
                    this.terminalAdministrationRequest.terminalLocalNetworkSettings().dhcp(),
                    this.terminalAdministrationRequest.terminalLocalNetworkSettings().ipAddress(),
                    this.terminalAdministrationRequest.terminalLocalNetworkSettings().subnetMask(),
                    this.terminalAdministrationRequest.terminalLocalNetworkSettings().gateway(),
                    this.terminalAdministrationRequest.terminalLocalNetworkSettings().dns1(),
                    this.terminalAdministrationRequest.terminalLocalNetworkSettings().dns2()
            ));
        }

        // The type is set on the same private-data builder that received the copied settings, so
        // the settings are sent together with SET_CONFIG_DATA.
        return ServiceRequest.builder()
                .requestType(RequestType.ADMINISTRATION.value())
                .workstationId(stateMachineContext.workstationId())
                .posData(stateMachineContext.posData())
                .privateData(stateMachineContext.privateData().type(PrivateDataType.SET_CONFIG_DATA.value()).build())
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
        // Logs the completed terminal administration action with the protocol and the overall
        // result; the failure path logs and returns the same values.
        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type("terminal administration")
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
        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type("terminal administration")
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

    public static class Builder extends AbstractAdministrationFlowBuilder<TerminalAdministrationStateMachine, Builder, ServiceResponse> {
        @Override
        protected TerminalAdministrationStateMachine createConstruction() {
            return new TerminalAdministrationStateMachine();
        }

        /**
         * Stores the request on the instance under construction. It must be called before the flow
         * builds the service request.
         */
        public Builder administrationRequest(TerminalAdministrationRequest terminalAdministrationRequest) {
            this.construction.terminalAdministrationRequest = terminalAdministrationRequest;
            return this;
        }
    }
}

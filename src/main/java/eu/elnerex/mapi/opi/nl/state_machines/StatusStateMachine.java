/*
 * Queries the terminal's status with a GET_STATUS service request, which can also ask for the list
 * of open pre-authorisations. On success it builds a TerminalConfiguration from the response's
 * overall status and converts the pre-authorisation administration block into OpenPreAuthorisation
 * entries. These go into an administration Result together with the terminal id. Failure results
 * carry only the request type and state. Both paths log a completed "status" terminal action, and
 * the pre-authorisation flag must be set on the Builder before the request is built.
 */
package eu.elnerex.mapi.opi.nl.state_machines;

import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.api.response.result.OpenPreAuthorisation;
import eu.elnerex.mapi.core.api.response.result.PrinterStatusType;
import eu.elnerex.mapi.core.api.response.result.TerminalConfiguration;
import eu.elnerex.mapi.core.api.response.result.TrackingToken;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.core.util.LogRequest;
import eu.elnerex.mapi.core.util.LogStatus;
import eu.elnerex.mapi.core.util.LogType;
import eu.elnerex.mapi.opi.nl.domain.Result;
import eu.elnerex.mapi.opi.nl.transfer_objects.AbstractServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.ReaderStatus;
import eu.elnerex.mapi.opi.nl.transfer_objects.ServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.ServiceResponse;

import hidden.org.apache.commons.lang3.ObjectUtils;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class StatusStateMachine extends AbstractOpiNlStateMachine<StatusStateMachine, ServiceResponse> {

    /**
     * Defaults to false and is set only through the Builder.
     */
    private boolean requestListOfOpenPreAuthorisations;

    @Override
    protected AbstractServiceRequest getServiceRequest(final OpiNlStateMachineContext context) {
        // The flag is only ever set to true here; when false, the POS data is left as it is rather
        // than reset.
        if (requestListOfOpenPreAuthorisations) context.posData().requestListOfOpenPreAuthorisations(true);
        return ServiceRequest.builder()
                .requestType(RequestType.GET_STATUS.value())
                .workstationId(context.workstationId())
                .posData(context.posData())
                .build();
    }

    @Override
    protected Class<ServiceResponse> getServiceResponseClass() {
        return ServiceResponse.class;
    }

    @Override
    protected boolean requestCustomerSignature(final ServiceResponse serviceResponse) {
        return false;
    }

    @Override
    protected boolean requestMerchantSignature(final ServiceResponse serviceResponse) {
        return false;
    }

    @Override
    protected boolean requestCustomerIdentification(final ServiceResponse serviceResponse) {
        return false;
    }

    @Override
    protected Result convertServiceResponseToSuccessResult(final ServiceResponse serviceResponse) {
        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type("status")
                .protocol(context().terminal().terminalType().toString())
                .terminal_action_result(serviceResponse.overallResultType().value())
                .terminal_action_status(LogStatus.COMPLETED)
                .type(LogType.TERMINAL_ACTION)
                .build());
        return Result.builder()
                .initialiseAsAdministrationResult()
                .withRequestType(serviceResponse.requestType())
                .withState(serviceResponse.overallResultType().value())
                .terminalConfiguration(terminalConfiguration(serviceResponse))
                .withOpenPreAuthorisations(openPreAuthorisations(serviceResponse))
                .terminalId(serviceResponse.overallStatus().identification() != null ? serviceResponse.overallStatus().identification().identification() : null)
                .build();
    }

    /**
     * Returns an empty list, never null, when the administration block or its record list is
     * missing or empty. Each record is expected to carry private data with a token item. Its
     * pre-auth reference is optional and becomes null when absent.
     */
    private List<OpenPreAuthorisation> openPreAuthorisations(ServiceResponse serviceResponse) {
        if (ObjectUtils.isEmpty(serviceResponse.preAuthorisationAdministration()) || ObjectUtils.isEmpty(serviceResponse.preAuthorisationAdministration().preAuthorisationRecords())) {
            return Collections.emptyList();
        }
        return serviceResponse.preAuthorisationAdministration().preAuthorisationRecords().stream().map(preAuthorisationRecord -> {
            TrackingToken trackingToken = TrackingToken.builder()
                    .tokenPurpose(preAuthorisationRecord.privateData().tokenItem().tokenPurpose())
                    .token(preAuthorisationRecord.privateData().tokenItem().token()).build();
            return new OpenPreAuthorisation(trackingToken, preAuthorisationRecord.privateData().preAuthReferenceRequest().orElse(null));
        }).collect(Collectors.toList());
    }

    /**
     * Hardware and serial number are set only when the overall status has an identification block.
     * The remaining configuration fields are copied from the overall status in every case.
     */
    private TerminalConfiguration terminalConfiguration(ServiceResponse serviceResponse) {
        TerminalConfiguration.TerminalConfigurationBuilder terminalConfigurationBuilder = TerminalConfiguration.builder();
        if (serviceResponse.overallStatus().identification() != null) {
            terminalConfigurationBuilder
                    .hardware(serviceResponse.overallStatus().identification().hardware())
                    .serialNumber(serviceResponse.overallStatus().identification().serialNumber());
        }
        // Reader names match case-insensitively, so "ICC" and "icc" both set the ICC status. Names
        // other than icc, magstripe and ctls are ignored, and a repeated name calls the same
        // setter again.
        if (serviceResponse.overallStatus().readerStatusList() != null && serviceResponse.overallStatus().readerStatusList().size() != 0) {
            for (ReaderStatus readerStatus : serviceResponse.overallStatus().readerStatusList()) {
                switch (readerStatus.getReader().toLowerCase()) {
                    case "icc" -> {
                        // The core ReaderStatus is written fully qualified because the imported
                        // transfer-object ReaderStatus has the same simple name.
                        terminalConfigurationBuilder.iccReaderStatus(eu.elnerex.mapi.core.api.response.result.ReaderStatus.findByValue(readerStatus.getValue()));
                    }
                    case "magstripe" -> {
                        terminalConfigurationBuilder.magstripeReaderStatus(eu.elnerex.mapi.core.api.response.result.ReaderStatus.findByValue(readerStatus.getValue()));
                    }
                    case "ctls" -> {
                        terminalConfigurationBuilder.ctlsReaderStatus(eu.elnerex.mapi.core.api.response.result.ReaderStatus.findByValue(readerStatus.getValue()));
                    }
                }
            }
        }
        return terminalConfigurationBuilder.configurationName(serviceResponse.overallStatus().configurationName())
                .configurationVersion(serviceResponse.overallStatus().configurationVersion())
                .terminalState(serviceResponse.overallStatus().terminalState())
                .terminalAction(serviceResponse.overallStatus().terminalAction())
                .localPrinterStatus(PrinterStatusType.findByValue(serviceResponse.overallStatus().localPrinterStatus()).orElse(null))
                .fullReport(serviceResponse.overallStatus().fullReport()).build();
    }

    @Override
    protected Result convertServiceResponseToFailureResult(final ServiceResponse serviceResponse) {
        // Logs exactly as the success path does; only terminal_action_result reflects the outcome.
        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type("status")
                .protocol(context().terminal().terminalType().toString())
                .terminal_action_result(serviceResponse.overallResultType().value())
                .terminal_action_status(LogStatus.COMPLETED)
                .type(LogType.TERMINAL_ACTION)
                .build());
        // Leaves out the terminal configuration, open pre-authorisations and terminal id that a
        // success result carries.
        return Result.builder()
                .initialiseAsAdministrationResult()
                .withRequestType(serviceResponse.requestType())
                .withState(serviceResponse.overallResultType().value())
                .build();
    }

    public static class Builder extends AbstractAdministrationFlowBuilder<StatusStateMachine, StatusStateMachine.Builder, ServiceResponse> {

        @Override
        protected StatusStateMachine createConstruction() {
            return new StatusStateMachine();
        }

        /**
         * Stores the flag on the machine being built and returns the builder for chaining.
         */
        public Builder requestListOfOpenPreAuthorisations(boolean requestListOfOpenPreAuthorisations) {
            construction.requestListOfOpenPreAuthorisations = requestListOfOpenPreAuthorisations;
            return this;
        }
    }
}

/*
 * Runs a partial reconciliation with closure on the terminal, optionally for a given shift, and
 * maps the reply to an administration Result. The Builder's shiftNumber setter stores an optional
 * shift number. getServiceRequest writes it as text into the context's POS data, then attaches
 * that POS data and the built private data to the request. Both outcome converters log the same
 * terminal-action entry, and only the failure Result also carries decline information drawn from
 * the response's diagnosis.
 */
package eu.elnerex.mapi.opi.nl.state_machines;

import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.TransactionDeclineInformation;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.core.util.LogRequest;
import eu.elnerex.mapi.core.util.LogStatus;
import eu.elnerex.mapi.core.util.LogType;
import eu.elnerex.mapi.opi.nl.domain.Result;
import eu.elnerex.mapi.opi.nl.transfer_objects.AbstractServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.ServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.ServiceResponse;

/**
 * This class represents the state machine for PartialReconciliationWithClosure Action between the ECR and the Terminal
 */
public class PartialReconciliationWithClosureStateMachine extends AbstractOpiNlStateMachine<PartialReconciliationWithClosureStateMachine, ServiceResponse> {

    /**
     * Optional. When it is null, no shift number is written and the POS data keeps whatever it
     * already holds.
     */
    private Integer shiftNumber;

    @Override
    protected AbstractServiceRequest getServiceRequest(final OpiNlStateMachineContext context) {
        // The shift number is written into the context's POS data before that POS data is read for
        // the request, so this order matters; for example, 7 is sent as the string "7".
        if (shiftNumber != null) {
            context.posData().shiftNumber(String.valueOf(shiftNumber));
        }
        return ServiceRequest.builder()
                .requestType(RequestType.PARTIAL_RECONCILIATION_WITH_CLOSURE.value())
                .workstationId(context.workstationId())
                .privateData(context.privateData().build())
                .posData(context.posData())
                .build();
    }

    @Override
    protected Class<ServiceResponse> getServiceResponseClass() {
        return ServiceResponse.class;
    }

    /**
     * All three hooks return false for every response, so none of them requests a signature or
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

    /**
     * No decline information is attached here, even when the response includes a diagnosis.
     */
    @Override
    protected Result convertServiceResponseToSuccessResult(final ServiceResponse serviceResponse) {
        ElkLogger.instance().log(LogRequest
                .builder()
                .terminal_action_type("partial period closing")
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
    protected Result convertServiceResponseToFailureResult(final ServiceResponse serviceResponse) {
        ElkLogger.instance().log(LogRequest
                .builder()
                .terminal_action_type("partial period closing")
                .protocol(context().terminal().terminalType().toString())
                .terminal_action_result(serviceResponse.overallResultType().value())
                .terminal_action_status(LogStatus.COMPLETED)
                .type(LogType.TERMINAL_ACTION)
                .build());
        // When a diagnosis is present, its module, host decline reason and terminal decline reason
        // are passed in that order to TransactionDeclineInformation; without one the field is
        // null.
        return Result
                .builder()
                .initialiseAsAdministrationResult()
                .withRequestType(serviceResponse.requestType())
                .withState(serviceResponse.overallResultType().value())
                .transactionDeclineInformation(serviceResponse.diagnosis() != null ?
                        new TransactionDeclineInformation(
                                serviceResponse.diagnosis().module(),
                                serviceResponse.diagnosis().hostDeclineReason(),
                                serviceResponse.diagnosis().terminalDeclineReason())
                        : null)
                .build();
    }

    public static class Builder extends AbstractAdministrationFlowBuilder<PartialReconciliationWithClosureStateMachine, Builder, ServiceResponse> {

        @Override
        protected PartialReconciliationWithClosureStateMachine createConstruction() {
            return new PartialReconciliationWithClosureStateMachine();
        }

        /**
         * Stores the shift number on the machine under construction. Passing null leaves the shift
         * number in the POS data untouched.
         */
        public Builder shiftNumber(final Integer shiftNumber) {
            this.construction.shiftNumber = shiftNumber;
            return this;
        }
    }
}

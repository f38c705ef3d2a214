/*
 * Abort flow for unattended terminals. It can mark the abort request silent, logs it as "abort" or
 * "silent abort", returns the request id on success and ABORT_ERROR on failure. It also sends the
 * terminal's customer and cashier display requests to the token service delegate.
 */
package eu.elnerex.mapi.opi.nl.state_machines.abortStateMachine;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.core.util.LogRequest;
import eu.elnerex.mapi.core.util.LogStatus;
import eu.elnerex.mapi.core.util.LogType;
import eu.elnerex.mapi.opi.core.shared_transfer_objects.PrivateData;
import eu.elnerex.mapi.opi.nl.domain.Result;
import eu.elnerex.mapi.opi.nl.state_machines.AbstractOpiNlStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.OpiNlStateMachineContext;
import eu.elnerex.mapi.opi.nl.transfer_objects.AbstractServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.CardServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.CardServiceResponse;
import eu.elnerex.mapi.opi.nl.transfer_objects.TextLine;

import hidden.org.apache.commons.lang3.ObjectUtils;

import java.util.Collections;
import java.util.Optional;
import java.util.stream.Collectors;

public class UnattendedAbortStateMachine extends AbortStateMachine {
    @Override
    protected AbstractServiceRequest getServiceRequest(OpiNlStateMachineContext context) {
        // The builder uses the raw type so that private data can be added conditionally before
        // build.
        CardServiceRequest.CardServiceRequestBuilder cardServiceRequestBuilder = CardServiceRequest.builder()
                .requestType(RequestType.ABORT_REQUEST.value())
                .workstationId(context().workstationId())
                .posData(context.posData());

        // A silent abort adds private data whose silent value is "DoNotDisplay"; a normal abort
        // sends no private data.
        if (silentAbort) {
            return cardServiceRequestBuilder
                    .privateData(PrivateData.builder().silent("DoNotDisplay").build())
                    .build();
        } else {
            return cardServiceRequestBuilder.build();
        }
    }

    @Override
    protected Result convertServiceResponseToSuccessResult(CardServiceResponse serviceResponse) {

        // The log label is "silent abort" or "abort". Unlike the base class, this class needs a
        // terminal in the context.
        ElkLogger.instance().log(
                LogRequest.builder()
                        .terminal_action_type((silentAbort ? "silent " : "") + "abort")
                        .protocol(context().terminal().terminalType().toString())
                        .terminal_action_result(serviceResponse.overallResultType().value())
                        .terminal_action_status(LogStatus.COMPLETED)
                        .type(LogType.TERMINAL_ACTION)
                        .build());

        // Only the success result carries the response's request id.
        return Result.builder()
                .initialiseAsAdministrationResult()
                .withRequestType(serviceResponse.requestType())
                .withState(serviceResponse.overallResultType().value())
                .requestId(serviceResponse.requestId())
                .build();
    }

    @Override
    protected Result convertServiceResponseToFailureResult(CardServiceResponse serviceResponse) {
        ElkLogger.instance().log(
                LogRequest.builder()
                        .terminal_action_type((silentAbort ? "silent " : "") + "abort")
                        .protocol(context().terminal().terminalType().toString())
                        .terminal_action_result(serviceResponse.overallResultType().value())
                        .terminal_action_status(LogStatus.COMPLETED)
                        .type(LogType.TERMINAL_ACTION)
                        .build());

        // The failure result marks the abort with ABORT_ERROR but carries no request id.
        return Result.builder()
                .initialiseAsAdministrationResult()
                .withRequestType(serviceResponse.requestType())
                .withState(serviceResponse.overallResultType().value())
                .error(MAPIError.ABORT_ERROR)
                .build();
    }

    @Override
    protected void handleCustomerDisplay() {
        // Customer display text is forwarded only when the device request asks for customer
        // display output.
        if (context().deviceRequest().hasCustomerDisplayOutput()) {
            this.context().tokenServiceDelegate().showOnCustomerDisplay(
                    customerDisplayMainText(),
                    customerDisplaySubText()
            );
        }
    }

    @Override
    protected void handleDisplayCashier() {
        // Output lines are shown only when both the output and its text lines are non-empty; each
        // line is converted to the core text line type.
        if (ObjectUtils.isNotEmpty(context().deviceRequest().output()) && ObjectUtils.isNotEmpty(context().deviceRequest().output().textLines())) {
            this.context().tokenServiceDelegate().showTerminalOutputLines(
                    context().deviceRequest().output().textLines().stream()
                    .map(TextLine::toCoreTextLine)
                    .collect(Collectors.toList())
            );
        }

        // Cashier display text is handled separately, so it is shown as a one-element list in
        // addition to any output lines above.
        Optional<String> output = processCashierDisplayOutputDeviceRequest();

        output.ifPresent(cashierDisplayText -> this.context().tokenServiceDelegate()
                .showTerminalOutput(Collections.singletonList(cashierDisplayText)));
    }

    /**
     * The builder's product type is AbortStateMachine, but createConstruction returns the
     * unattended subclass.
     */
    public static class Builder extends AbstractOpiNlStateMachine.AbstractAdministrationFlowBuilder<AbortStateMachine, UnattendedAbortStateMachine.Builder, CardServiceResponse> {
        @Override
        protected UnattendedAbortStateMachine createConstruction() {
            return new UnattendedAbortStateMachine();
        }

        /**
         * The Boolean is unboxed into a primitive field, so null throws a NullPointerException.
         */
        public UnattendedAbortStateMachine.Builder silentAbort(Boolean silentAbort) {
            this.construction.silentAbort = silentAbort;
            return this;
        }
    }

}

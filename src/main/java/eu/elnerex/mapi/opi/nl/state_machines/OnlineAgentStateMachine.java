/*
 * Sends an online-agent request to the terminal and converts the reply into an administration
 * Result. The request can ask the terminal to show a display window, tunnel a command to a card
 * slot, carry a flexo payload or run under an application ID chosen by the caller. The Builder
 * stores the caller's OnlineAgentRequest. getServiceRequest copies its display and tunnel parts
 * into the context's private-data builder and puts its flexo part on the request itself. On the
 * reply side, private helpers walk the response's private data with Optional chains to pull out
 * the window name, the pressed button and the window result, and build display and tunnel
 * responses from them. Success results carry display, flexo and tunnel data; failure results keep
 * only the tunnel data besides the request type and state.
 */
package eu.elnerex.mapi.opi.nl.state_machines;

import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.api.request.DisplayRequest;
import eu.elnerex.mapi.core.api.request.OnlineAgentRequest;
import eu.elnerex.mapi.core.api.request.TunnelRequest;
import eu.elnerex.mapi.core.api.response.CardSlotNo;
import eu.elnerex.mapi.core.api.response.CardStatus;
import eu.elnerex.mapi.core.api.response.result.DisplayResponse;
import eu.elnerex.mapi.core.api.response.result.TunnelResponse;
import eu.elnerex.mapi.core.requests.ResultState;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.core.util.LogRequest;
import eu.elnerex.mapi.core.util.LogStatus;
import eu.elnerex.mapi.core.util.LogType;
import eu.elnerex.mapi.opi.core.shared_transfer_objects.PrivateData;
import eu.elnerex.mapi.opi.nl.domain.Result;
import eu.elnerex.mapi.opi.nl.transfer_objects.AbstractServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.BottomLineButton;
import eu.elnerex.mapi.opi.nl.transfer_objects.Button;
import eu.elnerex.mapi.opi.nl.transfer_objects.ButtonPressed;
import eu.elnerex.mapi.opi.nl.transfer_objects.ServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.ServiceResponse;
import eu.elnerex.mapi.opi.nl.transfer_objects.Tunnel;
import eu.elnerex.mapi.opi.nl.transfer_objects.Window;
import eu.elnerex.mapi.opi.nl.transfer_objects.WindowResponse;

import hidden.org.apache.commons.lang3.ObjectUtils;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class OnlineAgentStateMachine extends AbstractOpiNlStateMachine<OnlineAgentStateMachine, ServiceResponse> {

    /**
     * Optional. When it is null, getServiceRequest sends a bare request with application ID
     * OnlineAgent, no window or tunnel, and a null flexo field.
     */
    private OnlineAgentRequest onlineAgentRequest;

    @Override
    protected AbstractServiceRequest getServiceRequest(final OpiNlStateMachineContext context) {
        // Default application ID, kept unless the request supplies a non-empty one.
        String applicationID = "OnlineAgent";
        // Taken from the instance's context() rather than from the context parameter. Window and
        // tunnel data are added to this builder before build() is called below.
        PrivateData.PrivateDataBuilder privateDataBuilder = context().privateData();

        // isNotEmpty is false for null, so a null request skips all three optional parts.
        if (ObjectUtils.isNotEmpty(onlineAgentRequest)) {

            if (ObjectUtils.isNotEmpty(onlineAgentRequest.displayRequest())) {
                DisplayRequest displayRequest = onlineAgentRequest.displayRequest();
                // The display request becomes a list holding exactly one Window. A null or empty
                // button list is sent as null rather than as an empty list, and a missing
                // bottom-line button is likewise sent as null.
                privateDataBuilder.window(List.of(Window.builder()
                        .targetWindow(displayRequest.name())
                        .delayedResponse(displayRequest.delayedResponse())
                        .timeout(displayRequest.timeout())
                        .screenBeep(displayRequest.screenBeep())
                        .displayLines(displayRequest.displayLines())
                        .buttons(!ObjectUtils.isEmpty(displayRequest.buttons()) ? displayRequest.buttons().stream().map(Button::new).collect(Collectors.toList()) : null)
                        .bottomLineButton(!ObjectUtils.isEmpty(displayRequest.bottomLineButton()) ? new BottomLineButton(displayRequest.bottomLineButton()) : null)
                        .eReceiptUrl(displayRequest.eReceiptUrl())
                        .build()));
            }

            if (ObjectUtils.isNotEmpty(onlineAgentRequest.tunnelRequest())) {
                TunnelRequest tunnelRequest = onlineAgentRequest.tunnelRequest();
                // Only the card slot's raw value and the command are sent, so
                // tunnelRequest.cardSlotNo() must be non-null here.
                privateDataBuilder.tunnel(Tunnel.builder()
                        .cardSlotNo(tunnelRequest.cardSlotNo().value())
                        .command(tunnelRequest.command())
                        .build());
            }

            // For a String, isNotEmpty requires it to be non-null and of non-zero length; a
            // zero-length ID keeps the default.
            if (ObjectUtils.isNotEmpty(onlineAgentRequest.applicationId())) {
                applicationID = onlineAgentRequest.applicationId();
            }
        }

        return ServiceRequest.builder()
                .requestType(RequestType.ONLINE_AGENT.toString())
                .workstationId(context.workstationId())
                .applicationID(applicationID)
                .privateData(privateDataBuilder.build())
                .flexo(onlineAgentRequest != null ? onlineAgentRequest.flexoRequest() : null)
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
     * The success Result combines the display response, the flexo payload returned by the terminal
     * and the tunnel response. Any of these may be null when the reply lacks that part.
     */
    @Override
    protected Result convertServiceResponseToSuccessResult(final ServiceResponse serviceResponse) {
        ElkLogger.instance().log(LogRequest
                .builder()
                .terminal_action_type("OnlineAgent")
                .protocol(context().terminal().terminalType().toString())
                .terminal_action_result(serviceResponse.overallResultType().value())
                .terminal_action_status(LogStatus.COMPLETED)
                .type(LogType.TERMINAL_ACTION)
                .build());
        return Result.builder().initialiseAsAdministrationResult()
                .withDisplayResponse(getDisplayResponse(serviceResponse))
                .withFlexoResponse(serviceResponse.flexo())
                .withTunnel(getTunnelResponse(serviceResponse))
                .withRequestType(serviceResponse.requestType())
                .withState(serviceResponse.overallResultType().value())
                .build();
    }

    /**
     * No display or flexo data is copied on failure, but tunnel data is, so a tunnel reply still
     * reaches the caller.
     */
    @Override
    protected Result convertServiceResponseToFailureResult(final ServiceResponse serviceResponse) {
        ElkLogger.instance().log(LogRequest
                .builder()
                .terminal_action_type("OnlineAgent")
                .protocol(context().terminal().terminalType().toString())
                .terminal_action_result(serviceResponse.overallResultType().value())
                .terminal_action_status(LogStatus.COMPLETED)
                .type(LogType.TERMINAL_ACTION)
                .build());
        return Result
                .builder()
                .initialiseAsAdministrationResult()
                .withRequestType(serviceResponse.requestType())
                .withState(serviceResponse.overallResultType().value())
                .withTunnel(getTunnelResponse(serviceResponse))
                .build();
    }

    /**
     * Returns null unless the reply has both private data and a window response. The
     * pressed-button name prefers a regular button and falls back to the bottom-line button; it is
     * null if neither was pressed. A missing window result is passed to ResultState.from as the
     * string Unknown.
     */
    private DisplayResponse getDisplayResponse(final ServiceResponse serviceResponse) {
        DisplayResponse displayResponse = null;
        if (serviceResponse.privateData() != null && serviceResponse.privateData().windowResponse() != null) {
            displayResponse = DisplayResponse
                    .builder()
                    .nameOfPressedButton(nameOfButtonPressed(serviceResponse)
                            .or(() -> nameOfBottomLineButtonPressed(serviceResponse))
                            .orElse(null))
                    .name(nameOfWindow(serviceResponse).orElse(null))
                    .result(ResultState.from(windowResult(serviceResponse).orElse("Unknown")))
                    .build();
        }
        return displayResponse;
    }

    /**
     * Returns null unless private data and its tunnel are both present. The card slot and card
     * status raw values are mapped to enums with findByValue, while the response text is copied as
     * it stands.
     */
    private TunnelResponse getTunnelResponse(final ServiceResponse serviceResponse) {
        TunnelResponse tunnelResponse = null;
        if (ObjectUtils.isNotEmpty(serviceResponse.privateData()) && ObjectUtils.isNotEmpty(serviceResponse.privateData().tunnel())) {
            tunnelResponse = TunnelResponse.builder()
                    .cardSlotNo(CardSlotNo.findByValue(serviceResponse.privateData().tunnel().cardSlotNo()))
                    .response(serviceResponse.privateData().tunnel().response())
                    .cardStatus(CardStatus.findByValue(serviceResponse.privateData().tunnel().cardStatus()))
                    .build();
        }
        return tunnelResponse;
    }

    /**
     * This helper and the next three follow the same null-safe chain, so a null response, private
     * data, window response or final field yields an empty Optional.
     */
    private Optional<String> nameOfWindow(final ServiceResponse serviceResponse) {
        return Optional.ofNullable(serviceResponse)
                .map(ServiceResponse::privateData)
                .map(PrivateData::windowResponse)
                .map(WindowResponse::name);
    }

    private Optional<String> nameOfButtonPressed(final ServiceResponse serviceResponse) {
        return Optional.ofNullable(serviceResponse)
                .map(ServiceResponse::privateData)
                .map(PrivateData::windowResponse)
                .map(WindowResponse::buttonPressed)
                .map(ButtonPressed::name);
    }

    /**
     * Read only when nameOfButtonPressed is empty, which gives the regular button priority.
     */
    private Optional<String> nameOfBottomLineButtonPressed(final ServiceResponse serviceResponse) {
        return Optional.ofNullable(serviceResponse)
                .map(ServiceResponse::privateData)
                .map(PrivateData::windowResponse)
                .map(WindowResponse::bottomLineButtonPressed)
                .map(ButtonPressed::name);
    }

    private Optional<String> windowResult(final ServiceResponse serviceResponse) {
        return Optional.ofNullable(serviceResponse)
                .map(ServiceResponse::privateData)
                .map(PrivateData::windowResponse)
                .map(WindowResponse::result);
    }

    public static class Builder extends AbstractAdministrationFlowBuilder<OnlineAgentStateMachine, OnlineAgentStateMachine.Builder, ServiceResponse> {

        @Override
        protected OnlineAgentStateMachine createConstruction() {
            return new OnlineAgentStateMachine();
        }

        /**
         * Optional setter that stores the request on the machine under construction, for use when
         * the service request is built.
         */
        public Builder onlineAgentRequest(final OnlineAgentRequest onlineAgentRequest) {
            this.construction.onlineAgentRequest = onlineAgentRequest;
            return this;
        }
    }
}

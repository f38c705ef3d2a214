/*
 * Drives a menu session on the payment terminal. It sends a START_MENU service request aimed at
 * the external target, turns each device request the terminal sends back into a Menu shown through
 * the delegate, and answers that request once the user acts. handleDisplayCashier builds the menu
 * from the request's text lines and registers a callback bound to that request. The callback
 * answers with the user's input, an empty success acknowledgement, or an abort. The final service
 * response closes the menu and moves the flow on to the signature step.
 */
package eu.elnerex.mapi.opi.nl.state_machines;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.Menu;
import eu.elnerex.mapi.core.MenuInputCallback;
import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.payment.TextlineFormatting;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.core.util.LogRequest;
import eu.elnerex.mapi.core.util.LogStatus;
import eu.elnerex.mapi.core.util.LogType;
import eu.elnerex.mapi.opi.nl.domain.LogLevel;
import eu.elnerex.mapi.opi.nl.domain.Result;
import eu.elnerex.mapi.opi.nl.transfer_objects.AbstractServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.DeviceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.DeviceResponse;
import eu.elnerex.mapi.opi.nl.transfer_objects.OutDeviceTargetType;
import eu.elnerex.mapi.opi.nl.transfer_objects.OutResultType;
import eu.elnerex.mapi.opi.nl.transfer_objects.OverallResultType;
import eu.elnerex.mapi.opi.nl.transfer_objects.ServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.ServiceResponse;
import eu.elnerex.mapi.opi.nl.transfer_objects.TargetType;
import eu.elnerex.mapi.opi.nl.transfer_objects.TextLine;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class SubMenuStateMachine extends AbstractOpiNlStateMachine<SubMenuStateMachine, ServiceResponse> {

    /**
     * These three fields hold the last values the user gave for the GetMenu, GetDecimals and
     * GetAmount commands, and they are kept after each answer is sent; amount holds only the
     * result of intValue on the menu's amount and starts at 0.
     */
    private Integer selectedItem;
    public int amount = 0;
    public Integer decimal;
    /**
     * Last menu built from a device request. It starts empty, so nothing is shown before the first
     * menu, and handleOutput replaces it only when a new menu was built.
     */
    private Optional<Menu> out = Optional.empty();
    /**
     * Command of the device request being answered, read from its input in sendResponse.
     */
    private String command;

    @Override
    protected AbstractServiceRequest getServiceRequest(OpiNlStateMachineContext stateMachineContext) {
        // Starts the menu session with a START_MENU request addressed to the external target,
        // carrying the workstation and POS data from the context.
        return ServiceRequest.builder()
                .requestType(RequestType.START_MENU.value())
                .target(TargetType.EXTERN.value())
                .workstationId(stateMachineContext.workstationId())
                .posData(stateMachineContext.posData())
                .build();
    }

    @Override
    protected void handleDisplayCashier() {
        handleOutput();
        if (this.out.isPresent()) {
            // The callback is bound to the request that is current at display time and passes it
            // to answering when the user acts.
            final DeviceRequest deferredRequest = context().deviceRequest();
            context().delegate().showTerminalOutputMenu(callback(deferredRequest), this.out.get());
        }
    }

    @Override
    protected void handleSuccessDeviceResponse() {
        // Hands over to the inherited success handling only for output-only requests to a
        // non-printer device, or for input and printer requests that carry no text lines; the menu
        // callback or sendEmptyResponse answers the others. With no current request the check
        // yields null, so nothing happens.
        if (isRequestOutputToNonPrinterDevice() == Boolean.TRUE || (isRequestOutputToNonPrinterDevice() == Boolean.FALSE && (null == currentDeviceRequest().output().textLines() || currentDeviceRequest().output().textLines().size() == 0))) {
            super.handleSuccessDeviceResponse();
        }
    }

    /**
     * Tri-state check: null with no current request, TRUE for a request without input whose output
     * target is not the printer, and FALSE otherwise. The boolean result is boxed through
     * Boolean.valueOf, so callers can compare it by identity with Boolean.TRUE and Boolean.FALSE,
     * and null matches neither.
     */
    private Boolean isRequestOutputToNonPrinterDevice() {
        final DeviceRequest deviceRequest = currentDeviceRequest();
        if (null == deviceRequest) {
            return null;
        }
        return deviceRequest.input() == null && deviceRequest.output().outDeviceTarget() != OutDeviceTargetType.PRINTER;
    }

    private MenuInputCallback callback(final DeviceRequest deferredRequest) {
        return new MenuInputCallback() {
            @Override
            public void execute(eu.elnerex.mapi.core.Menu menu, boolean back, boolean stop) {
                answering(deferredRequest, () -> {
                    // A back press is acknowledged only for a request that expects input or
                    // targets the printer, because an output-only display request goes through the
                    // inherited success handling. A stop moves the flow to ABORT_REQUEST, and
                    // anything else returns the user's input.
                    if (back) {
                        if (isRequestOutputToNonPrinterDevice() == Boolean.FALSE) {
                            sendEmptyResponse();
                        }
                    } else if (stop) {
                        SubMenuStateMachine.this.nextState(OpiNlStateMachineStateType.ABORT_REQUEST);
                    } else {
                        sendResponse(menu);
                    }
                });
            }
        };
    }

    private void sendResponse(Menu menu) {
        final DeviceRequest deviceRequest = currentDeviceRequest();

        // A request without input gets no reply here.
        if (deviceRequest.input() != null) {
            command = deviceRequest.input().command().command();

            // Each known command answers with the matching Menu value. For example, a GetMenu
            // request answers with menu.selectedItem() and stores it in selectedItem, while an
            // unrecognised command is acknowledged with an empty success output response.
            switch (command) {
                case "GetMenu":
                    selectedItem = menu.selectedItem();
                    sendInputDeviceResponse(selectedItem);
                    break;
                case "GetDecimals":
                    decimal = menu.decimal();
                    sendInputDeviceResponse(decimal);
                    break;
                case "GetChar":
                    sendPasswordResponse(menu);
                    break;
                case "GetAmount":
                    amount = menu.amount().intValue();
                    sendInputDeviceResponse(amount);
                    break;
                case "GetConfirmation":
                    sendInputDeviceResponse(menu.confirmation());
                    break;
                default:
                    sendEmptyResponse();
                    break;
            }
        }
    }

    private void sendPasswordResponse(Menu m) {
        final DeviceRequest deviceRequest = currentDeviceRequest();
        // Without an unpredictable number, the entered characters are sent unchanged; with one,
        // the result of m.generateHash for that number is sent instead.
        if (deviceRequest.input() == null || deviceRequest.input().command().unpredicatableNumber() == null) {
            sendInputDeviceResponse(m.chars());
        } else {
            try {
                sendInputDeviceResponse(m.generateHash(deviceRequest.input().command().unpredicatableNumber()));
            } catch (NoSuchAlgorithmException e) {
                // If the hash algorithm is unavailable, the error goes to the delegate and this
                // request gets no device response.
                context().delegate().onError(new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.SEND_PASSWORD_ERROR));
            }
        }
    }

    private void handleOutput() {
        Optional<Menu> output = processCashierDisplayOutputRequest();
        // The previous menu is kept when no menu could be built from the new request.
        if (output.isPresent()) {
            out = output;
        }
    }

    /**
     * Builds the menu from the current request's text lines. The first line becomes the title, or
     * "Info" when its text is null, and each later line becomes an item keyed by its position:
     * lines A, B and C give title A and items {"1": B, "2": C}. All lines, the title included, are
     * also copied as formatted text lines.
     */
    private Optional<eu.elnerex.mapi.core.Menu> processCashierDisplayOutputRequest() {
        eu.elnerex.mapi.core.Menu menu = new eu.elnerex.mapi.core.Menu();
        Map<String, String> items = new HashMap<>();
        final List<TextLine> textLines = context().deviceRequest().output().textLines();

        int counter = 0;
        if (context().deviceRequest().output().textLines() != null && context().deviceRequest().output().textLines().size() > 0) {
            for (TextLine textLine : textLines) {
                if (counter == 0) {
                    if (textLine.text() == null) {
                        menu.title("Info");
                    } else {
                        menu.title(textLine.text());
                    }
                    counter++;
                } else {
                    items.put(String.valueOf(counter), textLine.text());
                    counter++;
                }
            }
            // The input command is copied onto the menu. The maximum length and the unpredictable
            // number are copied only when an unpredictable number is present, which is the case
            // where GetChar answers with a hash.
            if (context().deviceRequest().input() != null) {
                menu.command(context().deviceRequest().input().command().command());
                if (context().deviceRequest().input().command().unpredicatableNumber() != null) {
                    menu.length(context().deviceRequest().input().command().maxLength());
                    menu.unpredictableNumber(context().deviceRequest().input().command().unpredicatableNumber());
                }
            }
            menu.item(items);

            List<eu.elnerex.mapi.core.payment.TextLine> output = new ArrayList<>();
            if (textLines != null) {
                for (TextLine textLine : textLines) {
                    // Null text becomes an empty string and other text is trimmed; height and
                    // width are mapped through TextlineFormatting.findByValue.
                    eu.elnerex.mapi.core.payment.TextLine textline = new eu.elnerex.mapi.core.payment.TextLine(textLine.text() != null ? textLine.text().trim() : "", TextlineFormatting.findByValue(textLine.height()), TextlineFormatting.findByValue(textLine.width()), textLine.menuItem());
                    output.add(textline);
                }
            }
            menu.textLines(output);

            // The title can only be empty when the first line's text is an empty string, since a
            // null text was replaced by "Info"; in that case no menu is returned and no response
            // is sent here.
            if (!menu.title().isEmpty()) {
                return Optional.of(menu);
            } else {
                return Optional.empty();
            }
        } else {
            // Without lines there is no menu. A request that the success response has not
            // answered (one that expects input, or printer output) is acknowledged here.
            if (isRequestOutputToNonPrinterDevice() == Boolean.FALSE) {
                sendEmptyResponse();
            }
        }

        return Optional.empty();
    }

    /**
     * Acknowledges the current request with an OUTPUT device response that reports SUCCESS for the
     * request's own output target and reuses its request id. The XML is logged at trace level and
     * written to the terminal in the configured character encoding.
     */
    private void sendEmptyResponse() {
        final DeviceRequest deviceRequest = currentDeviceRequest();
        final DeviceResponse deviceResponse = DeviceResponse.builder()
                .requestType(RequestType.OUTPUT.value())
                .output(DeviceResponse.buildOutput(
                        deviceRequest.output().outDeviceTarget(),
                        OutResultType.SUCCESS))
                .requestId(deviceRequest.requestId())
                .workstationId(context().workstationId())
                .overallResult(OverallResultType.SUCCESS.value())
                .build();

        final String deviceResponseText = xmlMapper.convertToString(deviceResponse);
        log(LogLevel.TRACE, deviceResponseText);
        communicationDelegate.write(deviceResponseText.getBytes(characterEncoding));

        // Once the answer is written, the response is stored in the context and the request is
        // cleared from it.
        context().deviceResponse(deviceResponse);
        context().deviceRequest(null);
    }

    @Override
    protected Class<ServiceResponse> getServiceResponseClass() {
        return ServiceResponse.class;
    }

    @Override
    protected Result convertServiceResponseToSuccessResult(ServiceResponse serviceResponse) {
        // Success and failure produce the same log entry and the same administration result, both
        // built from the response's request type and overall result.
        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type("display sub menu")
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
                .terminal_action_type("display sub menu")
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

    public static class Builder extends AbstractAdministrationFlowBuilder<SubMenuStateMachine, Builder, ServiceResponse> {
        @Override
        protected SubMenuStateMachine createConstruction() {
            return new SubMenuStateMachine();
        }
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
    protected void handleServiceResponse() {
        // Parses the terminal's latest message as the final service response and stores it in the
        // context.
        final ServiceResponse serviceResponse = xmlMapper.convertToInstance(context().newTerminalMessageText(), getServiceResponseClass());
        context().serviceResponse(serviceResponse);

        // requestCustomerIdentification returns false in this class, so the flow moves to
        // ASKING_SIGNATURE, and the open menu is closed after the state change.
        if (requestCustomerIdentification(serviceResponse)) {
            nextState(OpiNlStateMachineStateType.ASKING_CUSTOMER_IDENTIFICATION);
        } else {
            nextState(OpiNlStateMachineStateType.ASKING_SIGNATURE);
        }
        context().delegate().stopMenu();
    }

}

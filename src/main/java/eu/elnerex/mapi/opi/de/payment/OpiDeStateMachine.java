package eu.elnerex.mapi.opi.de.payment;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.api.response.result.DeviceTarget;
import eu.elnerex.mapi.core.api.response.result.Error;
import eu.elnerex.mapi.core.payment.AudioOutput;
import eu.elnerex.mapi.core.payment.ErrorDelegate;
import eu.elnerex.mapi.core.payment.PaymentAdministrationResult;
import eu.elnerex.mapi.core.payment.PaymentReceipt;
import eu.elnerex.mapi.core.payment.PaymentResultConvertible;
import eu.elnerex.mapi.core.payment.TerminalOutputDelegate;
import eu.elnerex.mapi.core.payment.TextLine;
import eu.elnerex.mapi.core.payment.TextlineFormatting;
import eu.elnerex.mapi.core.requests.ResultState;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.terminal.LanguageCode;
import eu.elnerex.mapi.core.util.XmlSerializer;
import eu.elnerex.mapi.opi.core.OpiService;

import java.util.List;
import java.util.stream.Collectors;

/**
 * One OPI DE request and its conversation: connect, send the request, answer the terminal's
 * device requests (display, receipts, audio) through the delegate, and report the response.
 * <p>
 * The machine listens on its connection while it runs. It takes the answer whose RequestID is its
 * request's (an answer without one, for a request sent without one), and the device requests
 * unless it leaves them to another flow on the same connection. By default the outcome goes to a TerminalDelegate: a successful response as
 * onPaymentAdministrationSuccess, any other as onError with the failure error and the failed
 * result, a lost connection or a timeout as onError with that error. A flow on a connection of its
 * own drops the connection when it ends.
 */
public abstract class OpiDeStateMachine extends OpiStateMachine implements OpiService.Listener {

    protected CardServiceResponse cardServiceResponse;
    protected TerminalDelegate terminalDelegate;
    /** The error that a response other than Success is reported with. */
    protected MAPIError failureError = MAPIError.PAYMENT_ADMINISTRATION_ERROR;
    private volatile String sentRequestId;
    private boolean errorReported;

    protected OpiDeStateMachine(XmlSerializer serializer, OpiService opiService, ExternalTerminal terminal) {
        super(serializer, opiService, terminal);
    }

    /** The state that sends the request. */
    protected abstract State requestState();

    protected abstract Request request();

    /** Runs the whole conversation on the calling thread. */
    protected void runFlow() {
        opiService.addListener(this);
        try {
            moveTo(State.CONNECT_TO_TERMINAL);
        } finally {
            opiService.removeListener(this);
            if (!sharesConnection()) {
                opiService.disconnect();
            }
        }
    }

    /** Whether the connection stays open for the flows after this one. */
    protected boolean sharesConnection() {
        return false;
    }

    /** Whether this flow answers the device requests on its connection. */
    protected boolean acceptsDeviceRequests() {
        return true;
    }

    @Override
    public void messageReceived(String message) {
        boolean forThisFlow = isDeviceRequest(message)
                ? acceptsDeviceRequests()
                : sentRequestId == null ? !message.contains("RequestID=") : message.contains("RequestID=\"" + sentRequestId + "\"");
        if (forThisFlow && latch != null) {
            response = message;
            latch.countDown();
        }
    }

    /** A timeout ends the send loop without a state change, so it is reported here. */
    @Override
    public void errorOccurred(MAPIError mapiError) {
        error = mapiError;
        if (latch != null) {
            latch.countDown();
        }
        if (MAPIError.RESPONSE_TIMEOUT.equals(mapiError)) {
            reportErrorOnce();
        }
    }

    @Override
    protected void runState() {
        switch (state) {
            case CONNECT_TO_TERMINAL -> {
                connectToTerminal();
                moveTo(requestState());
            }
            case SERVICE_RESPONSE_RECEIVED, CARD_SERVICE_RESPONSE_RECEIVED -> {
                PaymentResultConvertible received = state == State.SERVICE_RESPONSE_RECEIVED ? serviceResponse : cardServiceResponse;
                if (received == null) {
                    error = MAPIError.RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL;
                    moveTo(State.COMMUNICATE_ERROR_STATE);
                } else {
                    moveTo(ResultState.SUCCESS.equals(received.overallResult()) ? State.COMMUNICATE_SUCCESS_STATE : State.COMMUNICATE_FAILURE_STATE);
                }
            }
            case DEVICE_REQUEST_RECEIVED -> {
                showOutput();
                moveTo(State.SEND_DEVICE_RESPONSE);
            }
            case SEND_DEVICE_RESPONSE -> sendXmlMessageToTerminal(toXml(DeviceResponse.success(deviceRequest, workstationId)));
            case COMMUNICATE_SUCCESS_STATE -> {
                onSuccess(received());
                moveTo(State.FINALISING);
            }
            case COMMUNICATE_FAILURE_STATE -> {
                onFailure(received());
                moveTo(State.FINALISING);
            }
            case COMMUNICATE_ERROR_STATE -> {
                reportErrorOnce();
                moveTo(State.FINALISING);
            }
            case FINALISING -> {
                if (error != null) {
                    reportErrorOnce();
                }
            }
            default -> {
                Request request = request();
                sentRequestId = request.requestId;
                sendXmlMessageToTerminal(toXml(request));
            }
        }
    }

    /** Card service responses are read as such; everything else as the base class reads it. */
    @Override
    protected void handleMessageReceived() {
        if (isCardServiceResponse(response)) {
            cardServiceResponse = fromXml(response, CardServiceResponse.class);
            moveTo(State.CARD_SERVICE_RESPONSE_RECEIVED);
        } else {
            super.handleMessageReceived();
        }
    }

    protected PaymentResultConvertible received() {
        return cardServiceResponse != null ? cardServiceResponse : serviceResponse;
    }

    protected void onSuccess(PaymentResultConvertible response) {
        terminalDelegate.onPaymentAdministrationSuccess(PaymentAdministrationResult.success(response));
    }

    protected void onFailure(PaymentResultConvertible response) {
        terminalDelegate.onError(new Error(failureError, PaymentAdministrationResult.failure(response)));
    }

    /** A lost connection or a timeout is reported in both forms. */
    protected void onError(MAPIError mapiError) {
        errorDelegate().onError(mapiError);
        errorDelegate().onError(new Error(mapiError));
    }

    /** Where errors go. */
    protected ErrorDelegate errorDelegate() {
        return terminalDelegate;
    }

    /** Where display and audio output go; null shows nothing. */
    protected TerminalOutputDelegate outputDelegate() {
        return terminalDelegate;
    }

    /** Customer receipts come as PrinterReceipt output, merchant receipts as Printer output. */
    protected void printReceipt(boolean customerReceipt, PaymentReceipt receipt) {
        if (customerReceipt) {
            terminalDelegate.printCustomerReceiptAndSignature(receipt);
        } else {
            terminalDelegate.printMerchantReceiptAndSignature(receipt);
        }
    }

    private void reportErrorOnce() {
        if (!errorReported) {
            errorReported = true;
            onError(error);
        }
    }

    private void showOutput() {
        if (deviceRequest == null) {
            return;
        }
        for (Output output : deviceRequest.outputs()) {
            DeviceTarget target = output.deviceTarget();
            List<TextLine> lines = output.textLines().stream()
                    .map(text -> new TextLine(text, TextlineFormatting.SINGLE, TextlineFormatting.SINGLE, null))
                    .collect(Collectors.toList());
            if (DeviceTarget.PRINTER_RECEIPT.equals(target) || DeviceTarget.PRINTER.equals(target)) {
                printReceipt(DeviceTarget.PRINTER_RECEIPT.equals(target), PaymentReceipt.builder().formattedTextLines(lines).printingRequired(true).build());
            } else if (outputDelegate() != null && DeviceTarget.AUDIO_OUTPUT.equals(target)) {
                outputDelegate().playAudioOutput(new AudioOutput(lines, target.value(), LanguageCode.fromValue(output.languageCode())));
            } else if (outputDelegate() != null) {
                outputDelegate().showTerminalOutput(output.textLines());
            }
        }
    }
}

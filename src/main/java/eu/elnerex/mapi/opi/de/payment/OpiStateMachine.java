/*
 * Base class for XML-based terminal dialogues that run as a state machine. Subclasses implement
 * runState to act on the current state, and moveTo sets the state and calls runState at once, so
 * transitions nest on the call stack. sendXmlMessageToTerminal sends one message through the
 * OpiService, blocks on a one-shot latch until a reply arrives, then sorts the reply text and
 * moves to the matching state. The response, error and latch fields are shared with whatever code
 * releases the latch.
 */
package eu.elnerex.mapi.opi.de.payment;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.Workstation;
import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.util.XmlSerializer;
import eu.elnerex.mapi.opi.core.OpiService;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public abstract class OpiStateMachine {
    /**
     * Default wait for a terminal reply; t2TimeoutInSeconds lets a system property replace it.
     */
    private static final long T2_TIMEOUT_IN_SECONDS = 150;
    private final XmlSerializer serializer;
    protected final String workstationId;
    protected final OpiService opiService;
    protected ExternalTerminal terminal;
    protected State state;
    /**
     * Set when a step fails. sendXmlMessageToTerminal checks it before sending and again after
     * waiting, so it must be set before the latch is released.
     */
    protected MAPIError error;
    /**
     * Raw XML of the last terminal reply, read by handleMessageReceived once the latch opens.
     */
    protected String response;
    protected DeviceRequest deviceRequest;
    protected ServiceResponse serviceResponse;
    /**
     * Replaced on each send, so only the latch of the latest send is awaited.
     */
    protected CountDownLatch latch;

    public OpiStateMachine(XmlSerializer serializer, OpiService opiService, ExternalTerminal terminal) {
        this.serializer = serializer;
        this.opiService = opiService;
        this.workstationId = Workstation.id(terminal.workstationId());
        this.terminal = terminal;
    }

    /**
     * Returns null instead of throwing on any deserialization failure, so after
     * handleMessageReceived the serviceResponse or deviceRequest field can be null.
     */
    protected <T> T fromXml(String input, Class<T> type) {
        try {
            return serializer.deserialize(input, type);
        } catch (Exception e) {
            return null;
        }
    }

    protected String toXml(Object input) {
        return serializer.serialize(input);
    }

    protected void connectToTerminal() {
        opiService.connect();
    }

    /**
     * Tag checks are case-insensitive substring matches on the opening tag, so "<ServiceResponse
     * RequestType=..." also matches. Null input gives false.
     */
    protected boolean isCardServiceResponse(String response) {
        return response != null && response.toLowerCase().contains("<cardserviceresponse");
    }

    protected boolean isServiceResponse(String response) {
        return response != null && response.toLowerCase().contains("<serviceresponse");
    }

    protected boolean isDeviceRequest(String response) {
        return response != null && response.toLowerCase().contains("<devicerequest");
    }

    /**
     * runState runs before moveTo returns, so a chain of transitions grows the stack, and code
     * after a moveTo call runs only once that chain unwinds.
     */
    protected void moveTo(State state) {
        this.state = state;
        runState();
    }

    protected abstract void runState();

    protected void sendXmlMessageToTerminal(String data) {
        // If an error is already pending, nothing is sent and the machine goes to FINALISING.
        if (error == null) {
            latch = new CountDownLatch(1);
            opiService.sendToTerminal(data);
            try {
                // await returns false when the T2 wait, 150 seconds by default, passes before the
                // count reaches zero. Processing then goes on to the error check below.
                if (!latch.await(t2TimeoutInSeconds(), TimeUnit.SECONDS)) {
                    MPALogging.log("T2 timeout while waiting for terminal response");
                    opiService.t2Timeout();
                }
            } catch (InterruptedException e) {
                MPALogging.log("Unable to await on CountDownLatch " + e);
                error = MAPIError.TERMINAL_CONNECTION_LOST;
                moveTo(State.COMMUNICATE_ERROR_STATE);
                return;
            }
            if (error == null) {
                handleMessageReceived();
            } else if (!MAPIError.RESPONSE_TIMEOUT.equals(error)) {
                moveTo(State.COMMUNICATE_ERROR_STATE);
            }
        } else {
            moveTo(State.FINALISING);
        }
    }

    protected void handleMessageReceived() {
        // ServiceResponse is tested first, then DeviceRequest; anything else, including a null
        // response, counts as an unknown message.
        if (isServiceResponse(response)) {
            serviceResponse = fromXml(response, ServiceResponse.class);
            moveTo(State.SERVICE_RESPONSE_RECEIVED);
        } else if (isDeviceRequest(response)) {
            deviceRequest = fromXml(response, DeviceRequest.class);
            moveTo(State.DEVICE_REQUEST_RECEIVED);
        } else {
            error = MAPIError.RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL;
            moveTo(State.COMMUNICATE_ERROR_STATE);
        }
    }

    public static long t2TimeoutInSeconds() {
        String testT2Timeout = System.getProperty("testT2TimeoutInSeconds");
        // Example: -DtestT2TimeoutInSeconds=5 gives 5 seconds. A non-numeric value makes
        // Long.parseLong throw NumberFormatException.
        return testT2Timeout != null ? Long.parseLong(testT2Timeout) : T2_TIMEOUT_IN_SECONDS;
    }

    public enum State {
        CONNECT_TO_TERMINAL,
        SEND_SERVICE_REQUEST,
        REQUEST_FACTORY_RESET,
        SEND_DEVICE_RESPONSE,
        COMMUNICATE_ERROR_STATE,
        SERVICE_RESPONSE_RECEIVED,
        DEVICE_REQUEST_RECEIVED,
        FINALISING,
        COMMUNICATE_FAILURE_STATE,
        COMMUNICATE_SUCCESS_STATE,
        SEND_CALLTMS_MESSAGE,
        SEND_CHECK_PASSWORD_MESSAGE,
        ELME_VERSION_INFO,
        INPUT_COMMAND,
        AUDIO_OUTPUT,
        REQUEST_INITIALISATION,
        DISPLAY_OUTPUT,
        PRINTER_OUT,
        PRINTER_RECEIPT_OUT,
        OAM_SERVER_APPLICATIONS,
        REQUEST_ONLINE_AGENT,
        REQUEST_RECONCILIATION,
        REQUEST_REPEAT_LAST_PAYMENT,
        START_MENU,
        START_SERVICE_MENU,
        SEND_STARTUP_MESSAGE,
        REQUEST_CARD_READER_STATUS,
        REQUEST_LOGIN,
        REQUEST_TERMINAL_OPERATION,
        REQUEST_REPRINT_LAST_TICKET,
        PRINT_RECEIPTS,
        PRINTER_DEVICE_REQUEST_MESSAGE_RECEIVED,
        PRINTER_RECEIPT_DEVICE_REQUEST_MESSAGE_RECEIVED,
        CARD_SERVICE_RESPONSE_RECEIVED,
        START_ABORT,
        FINALIZING_ABORT,
        COMMUNICATE_ABORT_ERROR_STATE,
        COMMUNICATE_ABORT_SUCCESS_STATE,
        REQUEST_PAYMENT,
        DISPENSER,
        PRINT_MERCHANT_RECEIPT,
        DISCONNECT_FROM_TERMINAL,
        COMMUNICATE_PAYMENT_SUCCESS_STATE,
        DRAW_CUSTOMER_SIGNATURE,
        PRINT_CUSTOMER_RECEIPT,
        PRINT_E_RECEIPT,
        COMMUNICATE_PAYMENT_ERROR_STATE,
        ASK_FOR_CUSTOMER_SIGNATURE,
        REQUEST_CARD_READ
    }
}

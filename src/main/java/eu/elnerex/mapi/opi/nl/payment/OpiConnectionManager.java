package eu.elnerex.mapi.opi.nl.payment;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.response.result.Error;
import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.core.machine.AndroidMainLoopScheduler;
import eu.elnerex.mapi.core.payment.ErrorDelegate;
import eu.elnerex.mapi.core.virtual_socket.OpiCommunicationDelegate;
import eu.elnerex.mapi.opi.core.util.OpiMessageAnalyzer;
import eu.elnerex.mapi.opi.nl.util.IllegalXmlCharacterStripper;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One connection to a terminal, shared by the state machines of a flow through the communication
 * delegates it creates. Every message from the terminal goes to every registered listener. Each
 * request written starts its T2 timer, which the terminal's answer with the same RequestID stops;
 * a timer that runs out reports RESPONSE_TIMEOUT to every error delegate.
 */
public abstract class OpiConnectionManager {

    protected OpiCommunicationDelegate opiCommunicationDelegate;
    protected final OpiMessageAnalyzer opiMessageAnalyzer = new OpiMessageAnalyzer();

    private final List<ErrorDelegate> errorDelegates = new CopyOnWriteArrayList<>();
    private final List<OpiCommunicationDelegate.MessageCallback> messageCallbacks = new CopyOnWriteArrayList<>();
    private final Map<String, TimerTask> timers = new ConcurrentHashMap<>();
    private final Timer timer = new Timer("OPI T2 timer", true);
    private final AtomicBoolean listeningToCloudDelegate = new AtomicBoolean();
    private volatile StateMachineManager stateMachineManager;

    public abstract void connect() throws IOException;

    public abstract boolean isConnected();

    public abstract void startListeningForMessages();

    protected abstract void onWrite(byte[] message, long timeout);

    public void close() {
        cancelAllTimers();
        if (stateMachineManager != null) {
            stateMachineManager.connectionClosed(this);
        }
    }

    protected void timeOut() {
        cancelAllTimers();
        broadcastToDelegates(MAPIError.RESPONSE_TIMEOUT);
    }

    public void setStateMachineManager(StateMachineManager stateMachineManager) {
        this.stateMachineManager = stateMachineManager;
    }

    /**
     * Binds a flow to this connection: writes go out with the given T2 timeout, and the error
     * delegate hears about timeouts and lost connections.
     */
    public OpiCommunicationDelegate createOpiCommunicationDelegate(ErrorDelegate errorDelegate, long t2TimeoutMillis) {
        errorDelegates.add(errorDelegate);
        // In cloud-connect mode the terminal's answers arrive on its own delegate.
        if (opiCommunicationDelegate != null && listeningToCloudDelegate.compareAndSet(false, true)) {
            opiCommunicationDelegate.newMessage(this::newTerminalMessageArrived);
        }
        return new OpiCommunicationDelegate() {
            @Override
            public void write(byte[] message) {
                onWrite(message, t2TimeoutMillis);
            }

            @Override
            public void newMessage(MessageCallback messageCallback) {
                messageCallbacks.add(messageCallback);
            }
        };
    }

    /**
     * Device responses answer the terminal and start no timer; neither does a message without a
     * RequestID. Throws IllegalStateException once the timers are cancelled.
     */
    protected void registerAndStartTimer(String message, long timeoutMillis) {
        if (!opiMessageAnalyzer.isCardServiceMessage(message)) {
            return;
        }
        Optional<String> requestId = opiMessageAnalyzer.extractRequestId(message);
        if (requestId.isPresent()) {
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    MPALogging.log("T2 timeout for request " + requestId.get());
                    timers.remove(requestId.get());
                    timeOut();
                }
            };
            timer.schedule(task, timeoutMillis);
            Optional.ofNullable(timers.put(requestId.get(), task)).ifPresent(TimerTask::cancel);
        }
    }

    protected void broadcastToDelegates(MAPIError error) {
        for (ErrorDelegate errorDelegate : errorDelegates) {
            AndroidMainLoopScheduler.instance().execute(() -> {
                errorDelegate.onError(error);
                errorDelegate.onError(new Error(error));
            });
        }
    }

    void doClose(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            try {
                if (closeable != null) {
                    closeable.close();
                }
            } catch (IOException e) {
                MPALogging.log("Failed to close " + closeable, e);
            }
        }
    }

    /**
     * Hands the message to every listener on the calling thread. An answer to a request stops that
     * request's timer first. Exceptions from the listeners reach the caller.
     */
    void newTerminalMessageArrived(byte[] message) {
        String text = IllegalXmlCharacterStripper.stripUnitSeparators(new String(message, StandardCharsets.UTF_8));
        if (!opiMessageAnalyzer.isDeviceRequest(text)) {
            opiMessageAnalyzer.extractRequestId(text).map(timers::remove).ifPresent(TimerTask::cancel);
        }
        for (OpiCommunicationDelegate.MessageCallback messageCallback : messageCallbacks) {
            messageCallback.message(message);
        }
    }

    void cancelAllTimers() {
        timer.cancel();
        timers.clear();
    }
}

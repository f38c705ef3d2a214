package eu.elnerex.mapi.opi.nl.payment;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.response.result.Error;
import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.core.payment.ErrorDelegate;
import eu.elnerex.mapi.opi.nl.domain.LogLevel;
import eu.elnerex.mapi.opi.nl.domain.Logger;
import eu.elnerex.mapi.opi.nl.state_machines.AbstractOpiNlStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.abortStateMachine.AbortStateMachine;

import java.io.IOException;
import java.net.BindException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

/**
 * Starts the OPI NL state machines and keeps what their flows share: the flags that let one local
 * payment and one abort run at a time, and the connection of the running flow.
 * <p>
 * Starting takes one task on the flow's executor: connect if needed, then start the machine, which
 * writes its request and returns. Later states run on the threads that deliver the terminal's
 * messages, so the executor stays free to decode them. When a machine stops, its flag is released
 * and the connection it owns is closed. The flags and the running flow's connection are static, so
 * every service that makes a manager shares them: an abort reaches a flow that another started.
 */
public class StateMachineManager {

    private static final int BIND_ATTEMPTS = 25;
    private static final long BIND_RETRY_MILLIS = 20;
    private static final AtomicBoolean PAYMENT_ACTIVE = new AtomicBoolean();
    private static final AtomicBoolean ABORT_ACTIVE = new AtomicBoolean();
    private static volatile OngoingConnectionInformation ongoingConnection;

    public AtomicBoolean paymentActive() {
        return PAYMENT_ACTIVE;
    }

    public AtomicBoolean abortActive() {
        return ABORT_ACTIVE;
    }

    public OngoingConnectionInformation ongoingConnectionInfo() {
        return ongoingConnection;
    }

    public void ongoingConnectionInfo(OngoingConnectionInformation ongoingConnectionInformation) {
        ongoingConnection = ongoingConnectionInformation;
    }

    public Logger createLogger() {
        java.util.logging.Logger logger = java.util.logging.Logger.getLogger("mapi.opi.nl");
        return (level, text) -> logger.log(level == LogLevel.ERROR ? Level.WARNING : level == LogLevel.INFO ? Level.INFO : Level.FINE, text);
    }

    /** The cancel hook: any error releases the flag, so the next flow can start. */
    public ErrorDelegate cancelOngoingActionOnError(AtomicBoolean flag) {
        return new ErrorDelegate() {
            @Override
            public void onError(Error error) {
                flag.set(false);
            }

            @Override
            public void onError(MAPIError error) {
                flag.set(false);
            }
        };
    }

    /** For a flow on its own connection, bound to a flag that its end releases. */
    public void startStateMachine(ExecutorService executorService, AbstractOpiNlStateMachine<?, ?> stateMachine,
                                  OpiConnectionManager socketManager, ErrorDelegate delegate, AtomicBoolean flag) {
        start(executorService, stateMachine, socketManager, delegate, flag);
    }

    /**
     * For a flow on its own connection with no flag of its own. If it was recorded as the running
     * flow, its end releases the payment flag that it was started under.
     */
    public void startStateMachine(ExecutorService executorService, AbstractOpiNlStateMachine<?, ?> stateMachine,
                                  OpiConnectionManager socketManager, ErrorDelegate delegate) {
        start(executorService, stateMachine, socketManager, delegate, null);
    }

    /** For an abort over the connection of the running flow; its end releases the abort flag. */
    public void startStateMachine(AbortStateMachine stateMachine, ExecutorService executorService, ErrorDelegate delegate) {
        stateMachine.addStopListener(() -> ABORT_ACTIVE.set(false));
        executorService.execute(() -> run(stateMachine::start, delegate, ABORT_ACTIVE));
    }

    /** Forgets the running flow's connection once that connection is closed. */
    void connectionClosed(OpiConnectionManager socketManager) {
        if (isOngoing(socketManager)) {
            ongoingConnection = null;
        }
    }

    private void start(ExecutorService executorService, AbstractOpiNlStateMachine<?, ?> stateMachine,
                       OpiConnectionManager socketManager, ErrorDelegate delegate, AtomicBoolean flag) {
        AtomicBoolean released = flag != null ? flag : isOngoing(socketManager) ? PAYMENT_ACTIVE : new AtomicBoolean();
        socketManager.setStateMachineManager(this);
        stateMachine.addStopListener(() -> {
            released.set(false);
            socketManager.close();
        });
        executorService.execute(() -> {
            if (!socketManager.isConnected()) {
                try {
                    connect(socketManager);
                    socketManager.startListeningForMessages();
                } catch (IOException e) {
                    MPALogging.log("Failed to connect to the terminal: " + e, e);
                    socketManager.close();
                    report(delegate, MAPIError.FAILED_TO_CONNECT_TO_TERMINAL, released);
                    return;
                }
            }
            run(stateMachine::start, delegate, released);
        });
    }

    /**
     * A channel-1 port that the flow before has closed can stay bound for a moment, until that
     * flow's listener thread has left accept(), so binding it is tried again a few times.
     */
    private static void connect(OpiConnectionManager socketManager) throws IOException {
        for (int attempt = 1; ; attempt++) {
            try {
                socketManager.connect();
                return;
            } catch (BindException e) {
                if (attempt == BIND_ATTEMPTS) {
                    throw e;
                }
                try {
                    Thread.sleep(BIND_RETRY_MILLIS);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
    }

    private void run(Runnable start, ErrorDelegate delegate, AtomicBoolean flag) {
        try {
            start.run();
        } catch (RuntimeException e) {
            MPALogging.log("Failed to start the flow: " + e, e);
            report(delegate, MAPIError.TERMINAL_CONNECTION_LOST, flag);
        }
    }

    private boolean isOngoing(OpiConnectionManager socketManager) {
        OngoingConnectionInformation ongoing = ongoingConnection;
        return ongoing != null && ongoing.getOpiConnectionManager() == socketManager;
    }

    private static void report(ErrorDelegate delegate, MAPIError error, AtomicBoolean flag) {
        flag.set(false);
        delegate.onError(error);
        delegate.onError(new Error(error));
    }
}

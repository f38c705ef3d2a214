/*
 * Starts each NL administration operation as a state machine. start() logs the action, opens a
 * connection that it records as the running flow, and builds the machine with an administration
 * delegate and a communication delegate. It then hands the machine to the StateMachineManager on
 * one shared worker thread. The two aborts differ in where they talk. abort reuses the recorded
 * running connection and the shared executor, guarded by the shared abort flag.
 * abortOnNewConnection opens a channel-0-only connection on an executor of its own, which is shut
 * down when that machine stops.
 */
package eu.elnerex.mapi.opi.nl.payment.administration;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.Workstation;
import eu.elnerex.mapi.core.api.TerminalApi;
import eu.elnerex.mapi.core.api.request.CardDetectionRequest;
import eu.elnerex.mapi.core.api.request.DisplayRequest;
import eu.elnerex.mapi.core.api.request.GetSetupStatusRequest;
import eu.elnerex.mapi.core.api.request.OnlineAgentRequest;
import eu.elnerex.mapi.core.api.request.SetupTerminalRequest;
import eu.elnerex.mapi.core.api.request.TerminalAdministrationRequest;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.api.response.delegate.TokenDelegate;
import eu.elnerex.mapi.core.api.response.result.Error;
import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.core.payment.ErrorDelegate;
import eu.elnerex.mapi.core.payment.ErrorDelegateMulticaster;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.terminal.TerminalAccessedBy;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.core.util.LogRequest;
import eu.elnerex.mapi.core.util.LogStatus;
import eu.elnerex.mapi.core.util.LogType;
import eu.elnerex.mapi.core.virtual_socket.OpiCommunicationDelegate;
import eu.elnerex.mapi.opi.api.administration.OpiAdministrationApi;
import eu.elnerex.mapi.opi.core.OpiDialect;
import eu.elnerex.mapi.opi.nl.payment.ConnectionManager;
import eu.elnerex.mapi.opi.nl.payment.OngoingConnectionInformation;
import eu.elnerex.mapi.opi.nl.payment.OpiConnectionManager;
import eu.elnerex.mapi.opi.nl.payment.OpiPaymentAdministrationDelegate;
import eu.elnerex.mapi.opi.nl.payment.SameThreadExecutorService;
import eu.elnerex.mapi.opi.nl.payment.StateMachineManager;
import eu.elnerex.mapi.opi.nl.state_machines.AbstractOpiNlStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.CardDetectionStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.CardDetectionStateMachineOld;
import eu.elnerex.mapi.opi.nl.state_machines.GetSetupStatusStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.OnlineAgentStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.PartialReconciliationWithClosureStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.SetupTerminalStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.StartMenuStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.StatusStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.SubMenuStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.SuspendStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.TerminalAdministrationStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.abortStateMachine.AbortStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.abortStateMachine.UnattendedAbortStateMachine;
import eu.elnerex.mapi.opi.nl.transfer_objects.AbstractResponse;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Entry point for the OPI NL administration flows that TerminalService routes to NL terminals.
 * Each operation logs an INITIATED terminal action and starts its state machine on a connection of
 * its own, built like PaymentService's flexo. The flags and the running flow's connection are
 * those PaymentService uses, so an abort here reaches a payment started there. Operations with no
 * NL flow keep TerminalApi's UnsupportedOperationException.
 */
public class PaymentAdministrationService implements TerminalApi, OpiAdministrationApi {

    /**
     * The T2 timeout for ordinary flows is 150 seconds, that is 150000 ms, given to each
     * communication delegate built on a connection.
     */
    private static final long DEFAULT_T2_TIMEOUT = TimeUnit.SECONDS.toMillis(150L);
    /**
     * Aborts use a T2 timeout of only 6 seconds, that is 6000 ms.
     */
    private static final long ABORT_T2_TIMEOUT = TimeUnit.SECONDS.toMillis(6L);

    /**
     * Created on first use by instance(). Instances made with new still share the
     * StateMachineManager's static flags and running connection.
     */
    private static PaymentAdministrationService instance;

    /**
     * StateMachineManager has no instance fields, so every flag and running connection it gives
     * out are the static ones, shared with every other manager.
     */
    private final StateMachineManager stateMachineManager = new StateMachineManager();
    private final ConnectionManager connectionManager = new ConnectionManager();
    /**
     * With one worker thread, the connect-and-start tasks of flows started here run one after
     * another, in the order they were submitted. The same executor is also handed to each
     * connection and administration delegate.
     */
    private final ExecutorService executorService = Executors.newFixedThreadPool(1);

    /**
     * The method is synchronized, so two first callers cannot each create an instance.
     */
    public static synchronized PaymentAdministrationService instance() {
        if (instance == null) {
            instance = new PaymentAdministrationService();
        }
        return instance;
    }

    @Override
    public void getStatus(ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        start(terminal, terminalDelegate, "status", new StatusStateMachine.Builder());
    }

    @Override
    public void status(ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        // status is the same operation as getStatus.
        getStatus(terminal, terminalDelegate);
    }

    @Override
    public void retrieveOpenPreAuthorisations(ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        // Runs the same status flow, but also asks the terminal for its list of open
        // pre-authorisations.
        start(terminal, terminalDelegate, "open pre authorisations", new StatusStateMachine.Builder().requestListOfOpenPreAuthorisations(true));
    }

    @Override
    public void terminalAdministrationOperation(ExternalTerminal terminal, TerminalAdministrationRequest terminalAdministrationRequest, TerminalDelegate terminalDelegate) {
        start(terminal, terminalDelegate, "terminal administration", new TerminalAdministrationStateMachine.Builder().administrationRequest(terminalAdministrationRequest));
    }

    @Override
    public void onlineAgent(ExternalTerminal terminal, OnlineAgentRequest onlineAgentRequest, TerminalDelegate terminalDelegate) {
        start(terminal, terminalDelegate, "OnlineAgent", new OnlineAgentStateMachine.Builder().onlineAgentRequest(onlineAgentRequest));
    }

    /** The window goes to the terminal through the online agent. */
    @Override
    public void showDisplay(ExternalTerminal terminal, DisplayRequest displayRequest, TerminalDelegate terminalDelegate) {
        onlineAgent(terminal, OnlineAgentRequest.builder().displayRequest(displayRequest).build(), terminalDelegate);
    }

    @Override
    public void cardDetection(ExternalTerminal terminal, CardDetectionRequest cardDetectionRequest, TerminalDelegate terminalDelegate) {
        // Uses the current card detection machine, not the old one that readMifareUID runs as a
        // token flow.
        start(terminal, terminalDelegate, "card detection", new CardDetectionStateMachine.Builder().cardDetectionRequest(cardDetectionRequest));
    }

    /** A card detection as a token flow: the card UID, then the token result, reach the delegate. */
    @Override
    public void readMifareUID(ExternalTerminal terminal, TokenDelegate tokenDelegate) {
        // Built by hand rather than through start(), because the old machine is set up with a
        // token-flow builder instead of an administration-flow builder.
        log(terminal, "read mifare uid");
        // This flow gets a flag of its own, so its end or its errors release only this flag.
        AtomicBoolean flag = new AtomicBoolean();
        // Connection errors reach both the token delegate and the hook that clears the flag. The
        // connection is also recorded as the running flow, so an abort can reach it.
        OpiConnectionManager socketManager = connect(terminal, new ErrorDelegateMulticaster(tokenDelegate, stateMachineManager.cancelOngoingActionOnError(flag)));
        // The token delegate takes the place of the administration delegate. The communication
        // delegate reports to the token delegate alone, not to the multicaster.
        CardDetectionStateMachineOld stateMachine = new CardDetectionStateMachineOld.Builder()
                .initialiseAsTokenFlow(tokenDelegate)
                .opiCommunicationDelegate(communication(terminal, socketManager, tokenDelegate, DEFAULT_T2_TIMEOUT))
                .workstationId(Workstation.id(terminal.workstationId()))
                .logger(stateMachineManager.createLogger())
                .xmlMapper()
                .languageCode(terminal.languageCode())
                .terminal(terminal)
                .build();
        // The manager releases the given flag when the machine stops or fails to start, and it
        // closes this connection on stop.
        stateMachineManager.startStateMachine(executorService, stateMachine, socketManager, tokenDelegate, flag);
    }

    /** Uses the terminal's shift number. */
    @Override
    public void partialPeriodClosing(ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        start(terminal, terminalDelegate, "partial period closing", new PartialReconciliationWithClosureStateMachine.Builder().shiftNumber(terminal.shiftNumber()));
    }

    @Override
    public void suspend(ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        start(terminal, terminalDelegate, "suspend", new SuspendStateMachine.Builder());
    }

    @Override
    public void setupTerminal(ExternalTerminal terminal, SetupTerminalRequest setupTerminalRequest, TerminalDelegate terminalDelegate) {
        start(terminal, terminalDelegate, "setup terminal", new SetupTerminalStateMachine.Builder().setupTerminalRequest(setupTerminalRequest));
    }

    @Override
    public void getSetupStatus(ExternalTerminal terminal, GetSetupStatusRequest getSetupStatusRequest, TerminalDelegate terminalDelegate) {
        start(terminal, terminalDelegate, "get setup status", new GetSetupStatusStateMachine.Builder().getSetupStatusRequest(getSetupStatusRequest));
    }

    /** The terminal shows its own start menu. */
    @Override
    public void startServiceMenu(ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        start(terminal, terminalDelegate, "display start menu", new StartMenuStateMachine.Builder());
    }

    /**
     * The terminal's menus reach the POS through showTerminalOutputMenu, and each choice goes back
     * to the terminal. The NL flow always starts at the terminal's top menu, so the path is not
     * sent.
     */
    @Override
    public void retrieveTerminalMenuItem(ExternalTerminal terminal, TerminalDelegate terminalDelegate, String terminalMenuItemPath) {
        start(terminal, terminalDelegate, "display sub menu", new SubMenuStateMachine.Builder());
    }

    /**
     * Aborts the running flow over its own connection, as PaymentService's abort does, with a
     * silent abort when asked.
     */
    @Override
    public void abort(boolean isSilent, ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        // For example, a silent call logs the action "silent abort on same connection".
        log(terminal, (isSilent ? "silent " : "") + "abort on same connection");
        ElkLogger.instance().setAbortByMerchant(true);
        // A local terminal with no payment flag set has nothing to abort. Terminals accessed in
        // any other way skip this test and go straight to the flag and running-connection checks.
        if (TerminalAccessedBy.LOCAL.equals(terminal.terminalAccessedBy()) && !stateMachineManager.paymentActive().get()) {
            report(terminalDelegate, MAPIError.NOT_A_FLOW_HAPPENING);
        } else if (!stateMachineManager.abortActive().compareAndSet(false, true)) {
            report(terminalDelegate, MAPIError.SECONDARY_FLOW_ALREADY_HAPPENING);
        } else if (stateMachineManager.ongoingConnectionInfo() == null) {
            // The flag was just claimed here, so it is released before refusing. Otherwise it
            // would stay set and every later abort would be refused.
            stateMachineManager.abortActive().set(false);
            report(terminalDelegate, MAPIError.NOT_A_FLOW_HAPPENING);
        } else {
            // The abort talks over the running flow's own connection; it does not open a new one.
            OpiConnectionManager socketManager = stateMachineManager.ongoingConnectionInfo().getOpiConnectionManager();
            // Ties the connection to this manager, as the manager's start() does for the flows it
            // starts.
            socketManager.setStateMachineManager(stateMachineManager);
            // Errors on the abort's communication delegate release the abort flag and also reach
            // the caller's delegate.
            ErrorDelegate errorDelegate = new ErrorDelegateMulticaster(terminalDelegate, stateMachineManager.cancelOngoingActionOnError(stateMachineManager.abortActive()));
            // Uses the abort overload. The manager releases the abort flag on stop or on a start
            // failure. Unlike start(), it neither connects nor closes this connection, which stays
            // with the running flow.
            stateMachineManager.startStateMachine(unattendedAbort(terminal, terminalDelegate, isSilent, executorService,
                    communication(terminal, socketManager, errorDelegate, ABORT_T2_TIMEOUT)), executorService, terminalDelegate);
        }
    }

    /** Aborts the running flow over a channel-0 connection of its own, on an executor of its own. */
    @Override
    public void abortOnNewConnection(boolean isSilent, ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        log(terminal, (isSilent ? "silent " : "") + "abort on new connection");
        ElkLogger.instance().setAbortByMerchant(true);
        ElkLogger.instance().setAbortOnNewConnection(true);
        // A cloud terminal runs the abort's tasks on the calling thread. Other terminals get a
        // one-thread pool of their own, so the abort does not wait behind tasks on the shared
        // executor.
        ExecutorService abortExecutor = TerminalAccessedBy.CLOUD.equals(terminal.terminalAccessedBy()) ? new SameThreadExecutorService() : Executors.newFixedThreadPool(1);
        // CHANNEL_0_ONLY gives a connection that leaves the running flow's channel-1 port alone.
        // Unlike connect(), this connection is not recorded as the running one.
        OpiConnectionManager socketManager = connectionManager.getConnectionManager(terminalDelegate, terminal, abortExecutor, OpiDialect.OPI_NL, ConnectionManager.ChannelSelector.CHANNEL_0_ONLY);
        AbortStateMachine stateMachine = unattendedAbort(terminal, terminalDelegate, isSilent, abortExecutor,
                communication(terminal, socketManager, terminalDelegate, ABORT_T2_TIMEOUT));
        // Stop listeners run in the order they are added. Shutting this executor down therefore
        // comes before the manager's own listener, which releases the flag and closes the
        // connection.
        stateMachine.addStopListener(abortExecutor::shutdown);
        // No shared flag is claimed here. Because this connection is not the recorded running one
        // and no flag is passed, the manager binds the flow to a fresh flag of its own.
        stateMachineManager.startStateMachine(abortExecutor, stateMachine, socketManager, terminalDelegate);
    }

    private AbortStateMachine unattendedAbort(ExternalTerminal terminal, TerminalDelegate terminalDelegate, boolean isSilent,
                                              ExecutorService executor, OpiCommunicationDelegate communication) {
        // Both aborts build the same unattended abort machine and differ only in the executor and
        // the communication delegate. The administration delegate is given whichever executor the
        // abort runs on.
        return new UnattendedAbortStateMachine.Builder()
                .initialiseAsAdministrationFlow(new OpiPaymentAdministrationDelegate<>(terminalDelegate, executor))
                .silentAbort(isSilent)
                .opiCommunicationDelegate(communication)
                .workstationId(Workstation.id(terminal.workstationId()))
                .logger(stateMachineManager.createLogger())
                .languageCode(terminal.languageCode())
                .terminal(terminal)
                .xmlMapper()
                .build();
    }

    /**
     * Starts an administration flow on a connection of its own. It is bound to a flag of its own,
     * so its end or its errors never release the payment flag of a payment running meanwhile.
     */
    private <S extends AbstractOpiNlStateMachine<S, R>, B extends AbstractOpiNlStateMachine.AbstractAdministrationFlowBuilder<S, B, R>, R extends AbstractResponse>
    void start(ExternalTerminal terminal, TerminalDelegate terminalDelegate, String action, B builder) {
        log(terminal, action);
        AtomicBoolean flag = new AtomicBoolean();
        // Connection errors go both to the caller and to the hook that clears this flow's flag.
        ErrorDelegate errorDelegate = new ErrorDelegateMulticaster(terminalDelegate, stateMachineManager.cancelOngoingActionOnError(flag));
        // The connection is recorded as the running flow before the machine is even built, so an
        // abort started meanwhile already finds it.
        OpiConnectionManager socketManager = connect(terminal, errorDelegate);
        // The builder's type parameters tie the built machine S to the response type R it handles.
        S stateMachine = builder
                .initialiseAsAdministrationFlow(new OpiPaymentAdministrationDelegate<>(terminalDelegate, executorService))
                .opiCommunicationDelegate(communication(terminal, socketManager, errorDelegate, DEFAULT_T2_TIMEOUT))
                .workstationId(Workstation.id(terminal.workstationId()))
                .logger(stateMachineManager.createLogger())
                .xmlMapper()
                .languageCode(terminal.languageCode())
                .terminal(terminal)
                .build();
        // The manager runs one task on the shared executor. It connects, retrying a bind that is
        // still busy, starts listening, and then starts the machine. If connecting fails, it
        // closes the connection and reports FAILED_TO_CONNECT_TO_TERMINAL, releasing this flag.
        stateMachineManager.startStateMachine(executorService, stateMachine, socketManager, terminalDelegate, flag);
    }

    /** The flow's connection, recorded as the running one so an abort can use it. */
    private OpiConnectionManager connect(ExternalTerminal terminal, ErrorDelegate errorDelegate) {
        // A new OPI NL connection on the shared executor, with no channel selector given.
        OpiConnectionManager socketManager = connectionManager.getConnectionManager(errorDelegate, terminal, executorService, OpiDialect.OPI_NL);
        // Replaces any earlier record, so aborts reach the newest flow started through the
        // manager's statics. StateMachineManager.connectionClosed clears the record only while it
        // still names this connection.
        stateMachineManager.ongoingConnectionInfo(new OngoingConnectionInformation(socketManager));
        return socketManager;
    }

    /** A cloud terminal's own communication delegate when it has one, else one on the connection. */
    private static OpiCommunicationDelegate communication(ExternalTerminal terminal, OpiConnectionManager socketManager,
                                                          ErrorDelegate errorDelegate, long t2Timeout) {
        // Both tests must hold. A cloud terminal without a delegate of its own falls back to one
        // built on the connection, which uses the given error delegate and T2 timeout, for example
        // 6000 ms for an abort.
        return TerminalAccessedBy.CLOUD.equals(terminal.terminalAccessedBy()) && terminal.communicationDelegate() != null
                ? terminal.communicationDelegate()
                : socketManager.createOpiCommunicationDelegate(errorDelegate, t2Timeout);
    }

    private static void log(ExternalTerminal terminal, String action) {
        // Logs the action only as INITIATED; the protocol is the terminal type's string form.
        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type(action)
                .protocol(terminal.terminalType().toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());
    }

    private static void report(TerminalDelegate terminalDelegate, MAPIError error) {
        // Only abort's refusals use this method, hence the log text.
        MPALogging.log("Abort refused: " + error);
        // Both onError overloads receive the error, first as the MAPIError and then wrapped in an
        // Error, the same pair that StateMachineManager reports.
        terminalDelegate.onError(error);
        terminalDelegate.onError(new Error(error));
    }
}

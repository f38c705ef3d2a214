/*
 * Routes the OPI NL payment API into state machines: each flow that passes its entry checks logs
 * its start, gets a connection from the static ConnectionManager, picks a communication delegate,
 * and hands a built state machine to the static StateMachineManager with an executor. Both
 * managers are shared by all instances, so the paymentActive and abortActive flags and the
 * recorded ongoing connection are process-wide. Payments from LOCAL terminals claim paymentActive
 * atomically, so only one runs at a time, and give it back on any failure before the flow starts;
 * CLOUD terminals skip that claim. Most flows record their connection as the ongoing one, which a
 * later abort on the same connection needs; an abort on a new connection opens its own. Errors
 * reach the caller's delegate, usually through an ErrorDelegateMulticaster whose second target
 * cancels the matching flag.
 */
package eu.elnerex.mapi.opi.nl.payment;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.Workstation;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.api.response.delegate.TokenDelegate;
import eu.elnerex.mapi.core.api.response.result.Error;
import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.core.payment.ErrorDelegateMulticaster;
import eu.elnerex.mapi.core.payment.ValidationException;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.terminal.TerminalAccessedBy;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.core.util.LogRequest;
import eu.elnerex.mapi.core.util.LogStatus;
import eu.elnerex.mapi.core.util.LogType;
import eu.elnerex.mapi.core.virtual_socket.OpiCommunicationDelegate;
import eu.elnerex.mapi.opi.api.administration.response.PaymentAdministrationDelegate;
import eu.elnerex.mapi.opi.api.payment.OpiPaymentApi;
import eu.elnerex.mapi.opi.api.payment.request.FinancialAdviceRequest;
import eu.elnerex.mapi.opi.api.payment.request.Payment;
import eu.elnerex.mapi.opi.api.payment.request.PreAuthorisationRequest;
import eu.elnerex.mapi.opi.core.OpiDialect;
import eu.elnerex.mapi.opi.core.token.TokenServiceDelegate;
import eu.elnerex.mapi.opi.nl.payment.administration.OpiNlPaymentAdministrationDelegate;
import eu.elnerex.mapi.opi.nl.state_machines.CardFinancialAdviceStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.FlexoStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.PreAuthorisationStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.RefundStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.ReservationStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.ReversalStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.SaleStateMachine.SaleOpiNlStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.abortStateMachine.AbortStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.abortStateMachine.AttendedAbortStateMachine;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Entry point for the OPI NL payment, abort, token and administration flows.
 */
public class PaymentService implements OpiPaymentApi, AutoCloseable {

    /**
     * 150 seconds kept in milliseconds (150 × 1000 = 150000). It is the T2 timeout given to the
     * socket communication delegates of the payment, token, reservation and flexo flows.
     */
    private static final long DEFAULT_T2_TIMEOUT = TimeUnit.SECONDS.toMillis(150L);
    /**
     * 6 seconds (6000 ms), used by both kinds of abort, so a terminal that does not answer an
     * abort is given up on much sooner than one running a payment.
     */
    private static final long ABORT_T2_TIMEOUT = TimeUnit.SECONDS.toMillis(6L);

    /**
     * Static, so every PaymentService, the singleton included, shares one set of flow flags and
     * one record of the ongoing connection. A second instance therefore cannot start a local
     * payment while the first holds paymentActive.
     */
    private final static StateMachineManager stateMachineManager = new StateMachineManager();
    /**
     * Also static: the connections for all flows of all instances come from this one
     * ConnectionManager.
     */
    private final static ConnectionManager connectionManager = new ConnectionManager();

    /**
     * Assigned by the public constructors after they delegate. All flows of this instance run on
     * it, except an abort on a new connection, which makes its own executor.
     */
    private ExecutorService executorService;
    /**
     * The timeouts are per instance, unlike the managers, so the package-private constructor can
     * give one instance other values.
     */
    private final long defaultT2Timeout;
    private final long abortT2Timeout;

    /**
     * Null until the first call to instance(), which creates it once.
     */
    private static PaymentService instance;

    /**
     * A one-thread pool, so the flows this instance submits run one after another, in submission
     * order, on a single worker thread.
     */
    public PaymentService() {
        this(DEFAULT_T2_TIMEOUT, ABORT_T2_TIMEOUT);
        executorService = Executors.newFixedThreadPool(1);
    }

    /**
     * true swaps the pool for SameThreadExecutorService; false gives the same one-thread pool as
     * the no-argument constructor.
     */
    public PaymentService(boolean sameThreadExecution) {
        this(DEFAULT_T2_TIMEOUT, ABORT_T2_TIMEOUT);
        if (sameThreadExecution) {
            executorService = new SameThreadExecutorService();
        } else {
            executorService = Executors.newFixedThreadPool(1);
        }
    }

    /**
     * Sets only the two timeouts and leaves executorService unassigned. Both public constructors
     * call this one first and then choose the executor.
     */
    PaymentService(long defaultT2Timeout, long abortT2Timeout) {
        this.defaultT2Timeout = defaultT2Timeout;
        this.abortT2Timeout = abortT2Timeout;
    }

    /**
     * synchronized so two threads calling at once cannot both see null and build two instances.
     * The singleton always gets the one-thread pool of the no-argument constructor.
     */
    public static synchronized PaymentService instance() {
        if (instance == null) {
            instance = new PaymentService();
        }
        return instance;
    }

    /**
     * Hands the OPI request Payment and the OPI response delegate to the deprecated doPayment,
     * which takes them as the core Payment and this package's PaymentDelegate.
     */
    @Override
    public void payment(ExternalTerminal terminal, Payment payment, eu.elnerex.mapi.opi.api.payment.response.PaymentDelegate paymentDelegate) {
        doPayment(terminal, payment, paymentDelegate);
    }

    /**
     * The core delegate type sends the call to initiatePayment. By overload choice, that method
     * reaches the newer sale, refund and void variants, which keep cloud runs off the shared flag
     * they pass to the manager.
     */
    @Override
    public void payment(ExternalTerminal terminal, eu.elnerex.mapi.core.payment.Payment payment, eu.elnerex.mapi.core.api.response.delegate.PaymentDelegate paymentDelegate) {
        initiatePayment(terminal, payment, paymentDelegate);
    }

    /**
     * Same deprecated path as the first overload, typed with this package's delegate.
     */
    @Override
    public void payment(ExternalTerminal terminal, eu.elnerex.mapi.core.payment.Payment payment, PaymentDelegate paymentDelegate) {
        doPayment(terminal, payment, paymentDelegate);
    }

    /**
     * Every abort(terminal, ...) overload funnels into the terminal-aware
     * doAbortOngoingConnection; the delegate type only decides which overload a caller uses.
     */
    @Override
    public void abort(ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        doAbortOngoingConnection(terminalDelegate, terminal);
    }

    /**
     * Opens a separate connection instead of reusing the running flow's one; see
     * doAbortOnNewConnection.
     */
    @Override
    public void abortOnNewConnection(ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        doAbortOnNewConnection(terminal, terminalDelegate);
    }

    @Override
    public void abort(ExternalTerminal terminal, PaymentAdministrationDelegate paymentAdministrationDelegate) {
        doAbortOngoingConnection(paymentAdministrationDelegate, terminal);
    }

    @Override
    public void abortOnNewConnection(ExternalTerminal terminal, PaymentAdministrationDelegate paymentAdministrationDelegate) {
        doAbortOnNewConnection(terminal, paymentAdministrationDelegate);
    }

    /**
     * Without a terminal, the abort is always checked against paymentActive. It runs with a null
     * terminal, so it always talks through a socket delegate on the recorded connection.
     */
    @Override
    public void abort(OpiNlPaymentAdministrationDelegate paymentDelegate) {
        doAbortOngoingConnection(paymentDelegate);
    }

    @Override
    public void abort(PaymentAdministrationDelegate paymentDelegate) {
        doAbortOngoingConnection(paymentDelegate);
    }

    /**
     * Goes to returnFlexo, which neither checks nor claims paymentActive before it starts.
     */
    @Override
    public void flexo(ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        returnFlexo(terminal, terminalDelegate);
    }

    /**
     * Logs the start, then admits at most one payment at a time from LOCAL terminals, while CLOUD
     * terminals pass straight on. Each error is sent twice, once as the bare MAPIError code and
     * once wrapped in Error, so delegates listening on either onError overload hear it.
     */
    @Deprecated
    private void doPayment(ExternalTerminal terminal, eu.elnerex.mapi.core.payment.Payment payment, PaymentDelegate paymentDelegate) {
        ElkLogger.instance().log(LogRequest.builder().transaction_type(payment.type().toString())
                .protocol(terminal.terminalType().toString())
                .transaction_status(LogStatus.INITIATED)
                .type(LogType.TRANSACTION)
                .build());
        // compareAndSet(false, true) tests and claims paymentActive in one atomic step, so two
        // racing local calls cannot both pass. Because of &&, only LOCAL terminals attempt the
        // claim, and a refused call claimed nothing, so it releases nothing.
        if (TerminalAccessedBy.LOCAL.equals(terminal.terminalAccessedBy()) && !stateMachineManager.paymentActive().compareAndSet(false, true)) {
            paymentDelegate.onError(MAPIError.FLOW_ALREADY_HAPPENING);
            paymentDelegate.onError(new Error(MAPIError.FLOW_ALREADY_HAPPENING));
        } else if (payment.hasInvalidAmount()) {
            paymentDelegate.onError(new Error(MAPIError.AMOUNT_REQUIRED));
            // Releases the flag claimed just above, so the next payment is not refused as already
            // happening. A cloud terminal claimed nothing, so it releases nothing.
            releaseLocalClaim(terminal);
        } else {
            try {
                // Validation runs after the claim, so a failure here has to release it; the catch
                // blocks below do that.
                validatePaymentInput(payment);
                // Each of SALE, REFUND and VOID maps to its deprecated flow. Those flows let
                // ValidationException and any start-up exception propagate to the catches below.
                switch (payment.type()) {
                    case SALE -> doSale(terminal, payment, paymentDelegate);
                    case REFUND -> doRefund(terminal, payment, paymentDelegate);
                    case VOID -> doVoid(terminal, payment, paymentDelegate);
                }
            } catch (ValidationException ex) {
                // Validation failures and exceptions thrown while starting the flow both reset the
                // payment flag that a local terminal claimed. Without the reset, every later local
                // payment would be refused with FLOW_ALREADY_HAPPENING.
                MPALogging.log("Failed to complete the payment: " + ex, ex);
                releaseLocalClaim(terminal);
                // The exception carries the specific code, for example PAYMENT_ID_INVALID or
                // MERCHANT_REFERENCE_INVALID from validatePaymentInput.
                paymentDelegate.onError(ex.errorCode());
                paymentDelegate.onError(new Error(ex.errorCode()));
            } catch (Exception e) {
                // Any other failure while connecting or building the flow is reported as a lost
                // terminal connection, whatever its real cause; the log keeps the cause.
                MPALogging.log("Failed to complete the payment: " + e, e);
                releaseLocalClaim(terminal);
                paymentDelegate.onError(MAPIError.TERMINAL_CONNECTION_LOST);
                paymentDelegate.onError(new Error(MAPIError.TERMINAL_CONNECTION_LOST));
            }
        }
    }

    /**
     * Same entry checks, claim and error handling as doPayment. Here the core delegate type
     * selects the newer doSale, doRefund and doVoid. All three use a cloud terminal's own
     * communication delegate when it has one, and give the state machine a fresh flag instead of
     * paymentActive.
     */
    private void initiatePayment(ExternalTerminal terminal, eu.elnerex.mapi.core.payment.Payment payment, eu.elnerex.mapi.core.api.response.delegate.PaymentDelegate paymentDelegate) {
        ElkLogger.instance().log(LogRequest.builder().transaction_type(payment.type().toString())
                .protocol(terminal.terminalType().toString())
                .transaction_status(LogStatus.INITIATED)
                .type(LogType.TRANSACTION)
                .build());
        if (TerminalAccessedBy.LOCAL.equals(terminal.terminalAccessedBy()) && !stateMachineManager.paymentActive().compareAndSet(false, true)) {
            paymentDelegate.onError(MAPIError.FLOW_ALREADY_HAPPENING);
            paymentDelegate.onError(new Error(MAPIError.FLOW_ALREADY_HAPPENING));
        } else if (payment.hasInvalidAmount()) {
            paymentDelegate.onError(new Error(MAPIError.AMOUNT_REQUIRED));
            releaseLocalClaim(terminal);
        } else {
            try {
                // requestId and merchantReference are checked before any connection is opened, so
                // bad input never reaches the terminal.
                validatePaymentInput(payment);
                switch (payment.type()) {
                    case SALE -> doSale(terminal, payment, paymentDelegate);
                    case REFUND -> doRefund(terminal, payment, paymentDelegate);
                    case VOID -> doVoid(terminal, payment, paymentDelegate);
                }
            } catch (ValidationException ex) {
                MPALogging.log("Failed to complete the payment: " + ex, ex);
                // The flag is released before the callback, so a delegate that starts a new
                // payment from inside onError finds it free.
                releaseLocalClaim(terminal);
                paymentDelegate.onError(ex.errorCode());
                paymentDelegate.onError(new Error(ex.errorCode()));
            } catch (Exception e) {
                MPALogging.log("Failed to complete the payment: " + e, e);
                releaseLocalClaim(terminal);
                paymentDelegate.onError(MAPIError.TERMINAL_CONNECTION_LOST);
                paymentDelegate.onError(new Error(MAPIError.TERMINAL_CONNECTION_LOST));
            }
        }
    }

    /**
     * Aborts over the connection the running flow already uses. The checks run in this order: for
     * a LOCAL terminal a payment must be active; then the abort flag is claimed atomically, so
     * only one abort runs; then a flow must have recorded an ongoing connection. Every refusal
     * after the claim gives the abort flag back.
     */
    private void doAbortOngoingConnection(TerminalDelegate paymentDelegate, ExternalTerminal terminal) {
        ElkLogger.instance().log(LogRequest.builder().terminal_action_type("abort on same connection")
                .protocol(terminal.terminalType().toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());
        // Set before any check, so the logger is marked for a merchant abort even when the request
        // is then refused.
        ElkLogger.instance().setAbortByMerchant(true);
        // CLOUD terminals skip this check, because the payment entry checks never claim
        // paymentActive for them.
        if (TerminalAccessedBy.LOCAL.equals(terminal.terminalAccessedBy()) && !stateMachineManager.paymentActive().get()) {
            paymentDelegate.onError(MAPIError.NOT_A_FLOW_HAPPENING);
            paymentDelegate.onError(new Error(MAPIError.NOT_A_FLOW_HAPPENING));
        } else if (!stateMachineManager.abortActive().compareAndSet(false, true)) { // abort already active
            paymentDelegate.onError(MAPIError.SECONDARY_FLOW_ALREADY_HAPPENING);
            paymentDelegate.onError(new Error(MAPIError.SECONDARY_FLOW_ALREADY_HAPPENING));
        } else if (stateMachineManager.ongoingConnectionInfo() == null) {
            // No abort starts, so the abort flag claimed just above is released.
            stateMachineManager.abortActive().set(false);
            paymentDelegate.onError(new Error(MAPIError.NOT_A_FLOW_HAPPENING));
        } else {
            try {
                executeAbortOnCurrentConnection(paymentDelegate, terminal);
            } catch (Exception e) {
                MPALogging.log("Failed to complete the abort: " + e, e);
                // Released here because the abort never started. Once it has started, errors go
                // through the multicaster built in executeAbortOnCurrentConnection, whose second
                // target is tied to abortActive.
                stateMachineManager.abortActive().set(false);
                paymentDelegate.onError(MAPIError.TERMINAL_CONNECTION_LOST);
                paymentDelegate.onError(new Error(MAPIError.TERMINAL_CONNECTION_LOST));
            }
        }
    }

    /**
     * Terminal-less variant: it checks paymentActive for every caller, logs the protocol as
     * OPI_NL, and passes a null terminal on.
     */
    private void doAbortOngoingConnection(TerminalDelegate paymentDelegate) {
        ElkLogger.instance().log(LogRequest.builder().terminal_action_type("abort on same connection")
                .protocol(ExternalTerminal.TerminalType.OPI_NL.toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());
        ElkLogger.instance().setAbortByMerchant(true);
        if (!stateMachineManager.paymentActive().get()) {
            paymentDelegate.onError(MAPIError.NOT_A_FLOW_HAPPENING);
            paymentDelegate.onError(new Error(MAPIError.NOT_A_FLOW_HAPPENING));
        } else if (!stateMachineManager.abortActive().compareAndSet(false, true)) { // abort already active
            paymentDelegate.onError(MAPIError.SECONDARY_FLOW_ALREADY_HAPPENING);
            paymentDelegate.onError(new Error(MAPIError.SECONDARY_FLOW_ALREADY_HAPPENING));
        } else if (stateMachineManager.ongoingConnectionInfo() == null) {
            stateMachineManager.abortActive().set(false);
            paymentDelegate.onError(new Error(MAPIError.NOT_A_FLOW_HAPPENING));
        } else {
            try {
                // The null terminal makes executeAbortOnCurrentConnection skip the cloud delegate
                // test and build the abort machine without terminal data.
                executeAbortOnCurrentConnection(paymentDelegate, null);
            } catch (Exception e) {
                MPALogging.log("Failed to complete the abort: " + e, e);
                stateMachineManager.abortActive().set(false);
                paymentDelegate.onError(MAPIError.TERMINAL_CONNECTION_LOST);
                paymentDelegate.onError(new Error(MAPIError.TERMINAL_CONNECTION_LOST));
            }
        }
    }

    /**
     * Works on the connection recorded by the last flow started through the shared manager; both
     * callers have just checked that this record is non-null. Errors go to the caller and to a
     * cancel hook tied to abortActive. Unlike the other flows, startStateMachine gets no socket
     * manager here, and the machine runs on this instance's executor.
     */
    private void executeAbortOnCurrentConnection(TerminalDelegate paymentDelegate, ExternalTerminal terminal) {
        final OpiConnectionManager socketManager = stateMachineManager.ongoingConnectionInfo().getOpiConnectionManager();
        if (socketManager != null) {
            // Attaches the shared manager to the existing connection before the abort machine uses
            // it.
            socketManager.setStateMachineManager(stateMachineManager);
        }
        final ErrorDelegateMulticaster errorDelegate = new ErrorDelegateMulticaster(paymentDelegate, stateMachineManager.cancelOngoingActionOnError(stateMachineManager.abortActive()));

        // A CLOUD terminal that supplies its own delegate keeps using it. Otherwise a fresh socket
        // delegate with the 6 s abort timeout is made on the recorded connection, which is always
        // the case for a null terminal.
        final OpiCommunicationDelegate opiCommunicationDelegate = (terminal != null) && TerminalAccessedBy.CLOUD.equals(terminal.terminalAccessedBy()) && terminal.communicationDelegate() != null
                ? terminal.communicationDelegate()
                : socketManager.createOpiCommunicationDelegate(errorDelegate, abortT2Timeout);

        // Built as an administration flow, so results come back through an
        // OpiPaymentAdministrationDelegate that wraps the caller's delegate and this instance's
        // executor.
        final AbortStateMachine attendedAbortStateMachine = new AttendedAbortStateMachine.Builder()
                .initialiseAsAdministrationFlow(new OpiPaymentAdministrationDelegate<>(paymentDelegate, executorService))
                .opiCommunicationDelegate(opiCommunicationDelegate)
                .workstationId(Workstation.id(""))
                .logger(stateMachineManager.createLogger())
                .terminal(terminal)
                .xmlMapper()
                .build();
        stateMachineManager.startStateMachine(attendedAbortStateMachine, executorService, paymentDelegate);
    }

    /**
     * Opens its own connection, limited to channel 0, and checks neither paymentActive nor
     * abortActive, so it can be sent even when no flow is recorded as running. It does not replace
     * the recorded ongoing connection.
     */
    private void doAbortOnNewConnection(ExternalTerminal terminal, TerminalDelegate paymentDelegate) {
        ElkLogger.instance().log(LogRequest.builder().terminal_action_type("abort on new connection")
                .protocol(terminal.terminalType().toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());
        ElkLogger.instance().setAbortByMerchant(true);
        ElkLogger.instance().setAbortOnNewConnection(true);
        // A separate executor for each call: SameThreadExecutorService for CLOUD, a new one-thread
        // pool for LOCAL. So the abort is never queued on this instance's executorService.
        final ExecutorService executorService = TerminalAccessedBy.CLOUD.equals(terminal.terminalAccessedBy()) ? new SameThreadExecutorService() : Executors.newFixedThreadPool(1);
        // Connection errors go straight to the caller's delegate, with no cancel hook, since this
        // path claims no flag.
        final OpiConnectionManager socketManager = connectionManager.getConnectionManager(paymentDelegate, terminal, executorService, OpiDialect.OPI_NL, ConnectionManager.ChannelSelector.CHANNEL_0_ONLY);

        // The delegate is chosen as in the same-connection abort, with the 6 s abort timeout.
        final OpiCommunicationDelegate opiCommunicationDelegate = TerminalAccessedBy.CLOUD.equals(terminal.terminalAccessedBy()) && terminal.communicationDelegate() != null
                ? terminal.communicationDelegate()
                : socketManager.createOpiCommunicationDelegate(paymentDelegate, abortT2Timeout);

        // Unlike the same-connection abort, this machine gets the terminal's workstation id and
        // language code.
        final AbortStateMachine attendedAbortStateMachine = new AttendedAbortStateMachine.Builder()
                .initialiseAsAdministrationFlow(new OpiPaymentAdministrationDelegate<>(paymentDelegate, executorService))
                .opiCommunicationDelegate(opiCommunicationDelegate)
                .workstationId(Workstation.id(terminal.workstationId()))
                .logger(stateMachineManager.createLogger())
                .languageCode(terminal.languageCode())
                .terminal(terminal)
                .xmlMapper()
                .build();

        stateMachineManager.startStateMachine(executorService, attendedAbortStateMachine, socketManager, paymentDelegate);
        // The executor made for this abort is shut down when the abort ends; what it was given
        // still runs.
        attendedAbortStateMachine.addStopListener(executorService::shutdown);
    }

    /**
     * The order matters: the connection is obtained, the communication delegate made and the
     * connection recorded as ongoing, all before the machine is built and started, so a
     * same-connection abort sent once the sale runs can find it. This older variant hands the
     * shared paymentActive flag to the manager even for CLOUD terminals, and sets no shift number.
     */
    @Deprecated
    private void doSale(ExternalTerminal terminal, eu.elnerex.mapi.core.payment.Payment payment, PaymentDelegate paymentDelegate) throws ValidationException {
        final ErrorDelegateMulticaster errorDelegate = new ErrorDelegateMulticaster(paymentDelegate, stateMachineManager
                .cancelOngoingActionOnError(stateMachineManager.paymentActive()));
        final OpiConnectionManager socketManager = connectionManager.getConnectionManager(errorDelegate, terminal, executorService, OpiDialect.OPI_NL);
        final OpiCommunicationDelegate opiCommunicationDelegate = TerminalAccessedBy.CLOUD.equals(terminal.terminalAccessedBy()) && terminal.communicationDelegate() != null ? terminal.communicationDelegate() : socketManager.createOpiCommunicationDelegate(errorDelegate, defaultT2Timeout);
        // Replaces any earlier flow's record; doAbortOngoingConnection reads it.
        stateMachineManager.ongoingConnectionInfo(new OngoingConnectionInformation(socketManager));
        final SaleOpiNlStateMachine saleOpiNlStateMachine = new SaleOpiNlStateMachine.Builder()
                .initialiseAsPaymentFlow(payment, new OpiPaymentDelegate(paymentDelegate, executorService))
                .opiCommunicationDelegate(opiCommunicationDelegate)
                .workstationId(Workstation.id(terminal.workstationId()))
                .logger(stateMachineManager.createLogger())
                .xmlMapper()
                .languageCode(terminal.languageCode())
                .terminal(terminal)
                .build();
        stateMachineManager.startStateMachine(executorService, saleOpiNlStateMachine, socketManager, paymentDelegate, stateMachineManager.paymentActive());
    }

    /**
     * Unlike the deprecated sale, always makes a socket delegate with the 150 s timeout, even when
     * a CLOUD terminal supplies its own communication delegate.
     */
    @Deprecated
    private void doVoid(ExternalTerminal terminal, eu.elnerex.mapi.core.payment.Payment payment, PaymentDelegate paymentDelegate) throws ValidationException {
        final ErrorDelegateMulticaster errorDelegate = new ErrorDelegateMulticaster(paymentDelegate, stateMachineManager
                .cancelOngoingActionOnError(stateMachineManager.paymentActive()));
        final OpiConnectionManager socketManager = connectionManager.getConnectionManager(errorDelegate, terminal, executorService, OpiDialect.OPI_NL);
        final OpiCommunicationDelegate opiCommunicationDelegate = socketManager.createOpiCommunicationDelegate(errorDelegate, defaultT2Timeout);
        stateMachineManager.ongoingConnectionInfo(new OngoingConnectionInformation(socketManager));
        final ReversalStateMachine stateMachine = new ReversalStateMachine.Builder()
                .initialiseAsPaymentFlow(payment, new OpiPaymentDelegate(paymentDelegate, executorService))
                .opiCommunicationDelegate(opiCommunicationDelegate)
                .logger(stateMachineManager.createLogger())
                .workstationId(Workstation.id(terminal.workstationId()))
                .xmlMapper()
                .languageCode(terminal.languageCode())
                .terminal(terminal)
                .build();
        stateMachineManager.startStateMachine(executorService, stateMachine, socketManager, paymentDelegate, stateMachineManager.paymentActive());
    }

    /**
     * Same shape as the deprecated void: a socket delegate in every case, and the shared
     * paymentActive flag handed to the manager.
     */
    @Deprecated
    private void doRefund(ExternalTerminal terminal, eu.elnerex.mapi.core.payment.Payment payment, PaymentDelegate paymentDelegate) throws ValidationException {
        final ErrorDelegateMulticaster errorDelegate = new ErrorDelegateMulticaster(paymentDelegate, stateMachineManager.cancelOngoingActionOnError(stateMachineManager.paymentActive()));
        final OpiConnectionManager socketManager = connectionManager.getConnectionManager(errorDelegate, terminal, executorService, OpiDialect.OPI_NL);
        final OpiCommunicationDelegate opiCommunicationDelegate = socketManager.createOpiCommunicationDelegate(errorDelegate, defaultT2Timeout);
        stateMachineManager.ongoingConnectionInfo(new OngoingConnectionInformation(socketManager));
        final RefundStateMachine stateMachine = new RefundStateMachine.Builder()
                .initialiseAsPaymentFlow(payment, new OpiPaymentDelegate(paymentDelegate, executorService))
                .opiCommunicationDelegate(opiCommunicationDelegate)
                .logger(stateMachineManager.createLogger())
                .workstationId(Workstation.id(terminal.workstationId()))
                .xmlMapper()
                .languageCode(terminal.languageCode())
                .terminal(terminal)
                .build();
        stateMachineManager.startStateMachine(executorService, stateMachine, socketManager, paymentDelegate, stateMachineManager.paymentActive());
    }

    /**
     * For CLOUD terminals, connection errors go to the raw delegate, bypassing the multicaster and
     * its hook on the shared flag, and the machine gets a fresh AtomicBoolean instead of
     * paymentActive. When a socket delegate is needed, it is still built with errorDelegate. Only
     * this flow passes the terminal's shift number.
     */
    private void doSale(ExternalTerminal terminal, eu.elnerex.mapi.core.payment.Payment payment, eu.elnerex.mapi.core.api.response.delegate.PaymentDelegate paymentDelegate) throws ValidationException {
        final ErrorDelegateMulticaster errorDelegate = new ErrorDelegateMulticaster(paymentDelegate, stateMachineManager
                .cancelOngoingActionOnError(stateMachineManager.paymentActive()));
        final OpiConnectionManager socketManager = connectionManager.getConnectionManager(TerminalAccessedBy.CLOUD.equals(terminal.terminalAccessedBy()) ? paymentDelegate : errorDelegate, terminal, executorService, OpiDialect.OPI_NL);
        final OpiCommunicationDelegate opiCommunicationDelegate = TerminalAccessedBy.CLOUD.equals(terminal.terminalAccessedBy()) && terminal.communicationDelegate() != null ? terminal.communicationDelegate() : socketManager.createOpiCommunicationDelegate(errorDelegate, defaultT2Timeout);
        stateMachineManager.ongoingConnectionInfo(new OngoingConnectionInformation(socketManager));
        final SaleOpiNlStateMachine saleOpiNlStateMachine = new SaleOpiNlStateMachine.Builder()
                .initialiseAsPaymentFlow(payment, new OpiPaymentDelegate(paymentDelegate, executorService))
                .opiCommunicationDelegate(opiCommunicationDelegate)
                .workstationId(Workstation.id(terminal.workstationId()))
                .logger(stateMachineManager.createLogger())
                .xmlMapper()
                .languageCode(terminal.languageCode())
                .shiftNumber(terminal.shiftNumber())
                .terminal(terminal)
                .build();
        stateMachineManager.startStateMachine(executorService, saleOpiNlStateMachine, socketManager, paymentDelegate, TerminalAccessedBy.CLOUD.equals(terminal.terminalAccessedBy()) ? new AtomicBoolean() : stateMachineManager.paymentActive());
    }

    /**
     * Same wiring as the core-delegate sale, without the shift number.
     */
    private void doVoid(ExternalTerminal terminal, eu.elnerex.mapi.core.payment.Payment payment, eu.elnerex.mapi.core.api.response.delegate.PaymentDelegate paymentDelegate) throws ValidationException {
        final ErrorDelegateMulticaster errorDelegate = new ErrorDelegateMulticaster(paymentDelegate, stateMachineManager
                .cancelOngoingActionOnError(stateMachineManager.paymentActive()));
        final OpiConnectionManager socketManager = connectionManager.getConnectionManager(TerminalAccessedBy.CLOUD.equals(terminal.terminalAccessedBy()) ? paymentDelegate : errorDelegate, terminal, executorService, OpiDialect.OPI_NL);
        final OpiCommunicationDelegate opiCommunicationDelegate = TerminalAccessedBy.CLOUD.equals(terminal.terminalAccessedBy()) && terminal.communicationDelegate() != null ? terminal.communicationDelegate() : socketManager.createOpiCommunicationDelegate(errorDelegate, defaultT2Timeout);
        stateMachineManager.ongoingConnectionInfo(new OngoingConnectionInformation(socketManager));
        final ReversalStateMachine stateMachine = new ReversalStateMachine.Builder()
                .initialiseAsPaymentFlow(payment, new OpiPaymentDelegate(paymentDelegate, executorService))
                .opiCommunicationDelegate(opiCommunicationDelegate)
                .logger(stateMachineManager.createLogger())
                .workstationId(Workstation.id(terminal.workstationId()))
                .xmlMapper()
                .languageCode(terminal.languageCode())
                .terminal(terminal)
                .build();
        // As for a cloud sale, a cloud void never sets or clears the flag that local flows rely on.
        stateMachineManager.startStateMachine(executorService, stateMachine, socketManager, paymentDelegate, TerminalAccessedBy.CLOUD.equals(terminal.terminalAccessedBy()) ? new AtomicBoolean() : stateMachineManager.paymentActive());
    }

    /**
     * Unlike sale and void, the connection manager gets errorDelegate for CLOUD terminals too, so
     * a cloud refund's connection errors also reach the hook tied to paymentActive. Only the flag
     * given to the machine is swapped for a fresh one.
     */
    private void doRefund(ExternalTerminal terminal, eu.elnerex.mapi.core.payment.Payment payment, eu.elnerex.mapi.core.api.response.delegate.PaymentDelegate paymentDelegate) throws ValidationException {
        final ErrorDelegateMulticaster errorDelegate = new ErrorDelegateMulticaster(paymentDelegate, stateMachineManager.cancelOngoingActionOnError(stateMachineManager.paymentActive()));
        final OpiConnectionManager socketManager = connectionManager.getConnectionManager(errorDelegate, terminal, executorService, OpiDialect.OPI_NL);
        final OpiCommunicationDelegate opiCommunicationDelegate = TerminalAccessedBy.CLOUD.equals(terminal.terminalAccessedBy()) && terminal.communicationDelegate() != null ? terminal.communicationDelegate() : socketManager.createOpiCommunicationDelegate(errorDelegate, defaultT2Timeout);
        stateMachineManager.ongoingConnectionInfo(new OngoingConnectionInformation(socketManager));
        final RefundStateMachine stateMachine = new RefundStateMachine.Builder()
                .initialiseAsPaymentFlow(payment, new OpiPaymentDelegate(paymentDelegate, executorService))
                .opiCommunicationDelegate(opiCommunicationDelegate)
                .logger(stateMachineManager.createLogger())
                .workstationId(Workstation.id(terminal.workstationId()))
                .xmlMapper()
                .languageCode(terminal.languageCode())
                .terminal(terminal)
                .build();
        stateMachineManager.startStateMachine(executorService, stateMachine, socketManager, paymentDelegate, TerminalAccessedBy.CLOUD.equals(terminal.terminalAccessedBy()) ? new AtomicBoolean() : stateMachineManager.paymentActive());
    }

    /**
     * Releases the payment flag that the entry check claimed, which it does for LOCAL terminals
     * only.
     */
    private void releaseLocalClaim(ExternalTerminal terminal) {
        if (TerminalAccessedBy.LOCAL.equals(terminal.terminalAccessedBy())) {
            // Sets false without checking which call made the claim, so it belongs only on paths
            // where this call claimed the flag.
            stateMachineManager.paymentActive().set(false);
        }
    }

    /**
     * Two input rules, checked before any connection. A non-empty requestId must be at most 9
     * characters and parse as an unsigned int. merchantReference, when present, must be 1 to 100
     * characters. Null passes both checks.
     */
    private void validatePaymentInput(eu.elnerex.mapi.core.payment.Payment payment) throws ValidationException {
        if (payment.requestId() != null && !payment.requestId().isEmpty()) {
            try {
                // Nine characters cap an all-digit id at 999,999,999. A longer id such as
                // 1234567890, which would still parse, is refused here. Throwing
                // NumberFormatException sends it to the same catch as a parse failure.
                if (payment.requestId().length() > 9) {
                    throw new NumberFormatException();
                }
                // The parsed value is unused; only whether it parses matters. For example "12a" or
                // "-5" throws and becomes PAYMENT_ID_INVALID.
                Integer.parseUnsignedInt(payment.requestId());
            } catch (NumberFormatException ex) {
                throw new ValidationException(MAPIError.PAYMENT_ID_INVALID);
            }
        }
        final String merchantRef = payment.merchantReference();
        // An empty reference is rejected while null is accepted; 100 characters pass and 101 fail.
        if (merchantRef != null && (merchantRef.isEmpty() || merchantRef.length() > 100)) {
            throw new ValidationException(MAPIError.MERCHANT_REFERENCE_INVALID);
        }
    }

    @Override
    public void preAuthorisation(ExternalTerminal terminal, PreAuthorisationRequest preAuthorisationRequest, TokenServiceDelegate tokenServiceDelegate) {
        doPreAuthorisation(terminal, preAuthorisationRequest, tokenServiceDelegate);
    }

    @Override
    public void preAuthorisation(ExternalTerminal terminal, eu.elnerex.mapi.core.api.request.PreAuthorisationRequest preAuthorisationRequest, TokenDelegate tokenDelegate) {
        doPreAuthorisation(terminal, preAuthorisationRequest, tokenDelegate);
    }

    /**
     * Public, and unlike payments it neither checks nor claims paymentActive before starting, yet
     * it hands that shared flag to the manager for every terminal kind. For CLOUD terminals,
     * connection errors go to the raw token delegate. The machine is built as a token flow that
     * carries the request.
     */
    public void doPreAuthorisation(ExternalTerminal terminal, eu.elnerex.mapi.core.api.request.PreAuthorisationRequest preAuthorisationRequest, TokenDelegate tokenDelegate) {
        ElkLogger.instance().log(LogRequest.builder().transaction_type("pre authorisation")
                .protocol(terminal.terminalType().toString())
                .transaction_status(LogStatus.INITIATED)
                .type(LogType.TRANSACTION)
                .build());
        final ErrorDelegateMulticaster errorDelegate = new ErrorDelegateMulticaster(tokenDelegate, stateMachineManager
                .cancelOngoingActionOnError(stateMachineManager.paymentActive()));
        final OpiConnectionManager socketManager = connectionManager.getConnectionManager(TerminalAccessedBy.CLOUD.equals(terminal.terminalAccessedBy()) ? tokenDelegate : errorDelegate, terminal, executorService, OpiDialect.OPI_NL);
        final OpiCommunicationDelegate opiCommunicationDelegate = TerminalAccessedBy.CLOUD.equals(terminal.terminalAccessedBy()) && terminal.communicationDelegate() != null ? terminal.communicationDelegate() : socketManager.createOpiCommunicationDelegate(errorDelegate, defaultT2Timeout);
        stateMachineManager.ongoingConnectionInfo(new OngoingConnectionInformation(socketManager));
        final PreAuthorisationStateMachine stateMachine = new PreAuthorisationStateMachine.Builder()
                .initialiseAsTokenFlow(tokenDelegate)
                .opiCommunicationDelegate(opiCommunicationDelegate)
                .workstationId(Workstation.id(terminal.workstationId()))
                .logger(stateMachineManager.createLogger())
                .xmlMapper()
                .preAuthorisationRequest(preAuthorisationRequest)
                .languageCode(terminal.languageCode())
                .terminal(terminal)
                .build();
        stateMachineManager.startStateMachine(executorService, stateMachine, socketManager, tokenDelegate, stateMachineManager.paymentActive());
    }

    @Override
    public void financialAdvice(ExternalTerminal terminal, FinancialAdviceRequest request, TokenServiceDelegate tokenServiceDelegate) {
        doFinancialAdvice(terminal, request, tokenServiceDelegate);
    }

    @Override
    public void financialAdvice(ExternalTerminal terminal, eu.elnerex.mapi.core.api.request.FinancialAdviceRequest financialAdviceRequest, TokenDelegate tokenDelegate) {
        doFinancialAdvice(terminal, financialAdviceRequest, tokenDelegate);
    }

    /**
     * Same wiring as doPreAuthorisation, with CardFinancialAdviceStateMachine and the advice
     * request in place of the pre-authorisation ones.
     */
    public void doFinancialAdvice(ExternalTerminal terminal, eu.elnerex.mapi.core.api.request.FinancialAdviceRequest financialAdviceRequest, TokenDelegate tokenDelegate) {
        ElkLogger.instance().log(LogRequest.builder().transaction_type("financial advice")
                .protocol(terminal.terminalType().toString())
                .transaction_status(LogStatus.INITIATED)
                .type(LogType.TRANSACTION)
                .build());
        final ErrorDelegateMulticaster errorDelegate = new ErrorDelegateMulticaster(tokenDelegate, stateMachineManager
                .cancelOngoingActionOnError(stateMachineManager.paymentActive()));
        final OpiConnectionManager socketManager = connectionManager.getConnectionManager(TerminalAccessedBy.CLOUD.equals(terminal.terminalAccessedBy()) ? tokenDelegate : errorDelegate, terminal, executorService, OpiDialect.OPI_NL);
        final OpiCommunicationDelegate opiCommunicationDelegate = TerminalAccessedBy.CLOUD.equals(terminal.terminalAccessedBy()) && terminal.communicationDelegate() != null ? terminal.communicationDelegate() : socketManager.createOpiCommunicationDelegate(errorDelegate, defaultT2Timeout);
        stateMachineManager.ongoingConnectionInfo(new OngoingConnectionInformation(socketManager));
        final CardFinancialAdviceStateMachine stateMachine = new CardFinancialAdviceStateMachine.Builder()
                .initialiseAsTokenFlow(tokenDelegate)
                .opiCommunicationDelegate(opiCommunicationDelegate)
                .workstationId(Workstation.id(terminal.workstationId()))
                .logger(stateMachineManager.createLogger())
                .xmlMapper()
                .financialAdviceRequest(financialAdviceRequest)
                .languageCode(terminal.languageCode())
                .terminal(terminal)
                .build();
        stateMachineManager.startStateMachine(executorService, stateMachine, socketManager, tokenDelegate, stateMachineManager.paymentActive());
    }

    /**
     * The amount is checked before doReservation runs, so an invalid amount touches no flag and
     * opens no connection.
     */
    @Override
    public void reservation(ExternalTerminal terminal, eu.elnerex.mapi.core.payment.Payment payment, eu.elnerex.mapi.opi.api.payment.response.PaymentDelegate paymentDelegate) {
        if (payment.hasInvalidAmount()) {
            paymentDelegate.onError(new Error(MAPIError.AMOUNT_REQUIRED));
        } else {
            doReservation(terminal, payment, paymentDelegate);
        }
    }

    /**
     * Claims paymentActive when it is free, but continues whatever compareAndSet returns, so a
     * reservation starts even while another flow holds the flag. startStateMachine is called here
     * without a flag argument. This variant always builds a socket delegate with the 150 s
     * timeout.
     */
    @Deprecated
    private void doReservation(ExternalTerminal terminal, eu.elnerex.mapi.core.payment.Payment payment, eu.elnerex.mapi.opi.api.payment.response.PaymentDelegate paymentDelegate) {
        ElkLogger.instance().log(LogRequest.builder().transaction_type("reservation")
                .protocol(terminal.terminalType().toString())
                .transaction_status(LogStatus.INITIATED)
                .type(LogType.TRANSACTION)
                .build());
        stateMachineManager.paymentActive().compareAndSet(false, true);

        // The cancel hook releases the payment flag claimed above when the connection fails, as
        // for the other flows.
        final ErrorDelegateMulticaster errorDelegate = new ErrorDelegateMulticaster(paymentDelegate, stateMachineManager
                .cancelOngoingActionOnError(stateMachineManager.paymentActive()));
        final OpiConnectionManager socketManager = connectionManager.getConnectionManager(errorDelegate, terminal, executorService, OpiDialect.OPI_NL);
        final OpiCommunicationDelegate opiCommunicationDelegate = socketManager.createOpiCommunicationDelegate(errorDelegate, defaultT2Timeout);
        stateMachineManager.ongoingConnectionInfo(new OngoingConnectionInformation(socketManager));

        final ReservationStateMachine reservationStateMachine = new ReservationStateMachine.Builder()
                .initialiseAsPaymentFlow(payment, new OpiPaymentDelegate(paymentDelegate, executorService))
                .opiCommunicationDelegate(opiCommunicationDelegate)
                .workstationId(Workstation.id(terminal.workstationId()))
                .logger(stateMachineManager.createLogger())
                .xmlMapper()
                .languageCode(terminal.languageCode())
                .terminal(terminal)
                .build();

        stateMachineManager.startStateMachine(executorService, reservationStateMachine, socketManager, paymentDelegate);
    }

    /**
     * Same amount guard as the other reservation overload.
     */
    @Override
    public void reservation(ExternalTerminal terminal, eu.elnerex.mapi.core.payment.Payment payment, eu.elnerex.mapi.core.api.response.delegate.PaymentDelegate paymentDelegate) {
        if (payment.hasInvalidAmount()) {
            paymentDelegate.onError(new Error(MAPIError.AMOUNT_REQUIRED));
        } else {
            doReservation(terminal, payment, paymentDelegate);
        }
    }

    /**
     * Core-delegate reservation. It claims and continues on paymentActive in the same way, and
     * adds the CLOUD wiring of the core sale: the raw delegate for connection errors, and the
     * terminal's own communication delegate when it has one.
     */
    private void doReservation(ExternalTerminal terminal, eu.elnerex.mapi.core.payment.Payment payment, eu.elnerex.mapi.core.api.response.delegate.PaymentDelegate paymentDelegate) {
        ElkLogger.instance().log(LogRequest.builder().transaction_type("reservation")
                .protocol(terminal.terminalType().toString())
                .transaction_status(LogStatus.INITIATED)
                .type(LogType.TRANSACTION)
                .build());
        stateMachineManager.paymentActive().compareAndSet(false, true);

        final ErrorDelegateMulticaster errorDelegate = new ErrorDelegateMulticaster(paymentDelegate, stateMachineManager
                .cancelOngoingActionOnError(stateMachineManager.paymentActive()));
        final OpiConnectionManager socketManager = connectionManager.getConnectionManager(TerminalAccessedBy.CLOUD.equals(terminal.terminalAccessedBy()) ? paymentDelegate : errorDelegate, terminal, executorService, OpiDialect.OPI_NL);
        final OpiCommunicationDelegate opiCommunicationDelegate = TerminalAccessedBy.CLOUD.equals(terminal.terminalAccessedBy()) && terminal.communicationDelegate() != null ? terminal.communicationDelegate() : socketManager.createOpiCommunicationDelegate(errorDelegate, defaultT2Timeout);
        stateMachineManager.ongoingConnectionInfo(new OngoingConnectionInformation(socketManager));

        final ReservationStateMachine reservationStateMachine = new ReservationStateMachine.Builder()
                .initialiseAsPaymentFlow(payment, new OpiPaymentDelegate(paymentDelegate, executorService))
                .opiCommunicationDelegate(opiCommunicationDelegate)
                .workstationId(Workstation.id(terminal.workstationId()))
                .logger(stateMachineManager.createLogger())
                .xmlMapper()
                .languageCode(terminal.languageCode())
                .terminal(terminal)
                .build();

        stateMachineManager.startStateMachine(executorService, reservationStateMachine, socketManager, paymentDelegate);
    }

    /**
     * Starts a flexo administration flow with no entry check on paymentActive, yet passes that
     * flag to the manager. It always uses a socket delegate with the 150 s timeout, and records
     * its connection as ongoing, so a same-connection abort can target it.
     */
    private void returnFlexo(ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        ElkLogger.instance().log(LogRequest.builder().transaction_type("flexo")
                .protocol(terminal.terminalType().toString())
                .transaction_status(LogStatus.INITIATED)
                .type(LogType.TRANSACTION)
                .build());
        final ErrorDelegateMulticaster errorDelegate = new ErrorDelegateMulticaster(terminalDelegate, stateMachineManager
                .cancelOngoingActionOnError(stateMachineManager.paymentActive()));
        final OpiConnectionManager socketManager = connectionManager.getConnectionManager(errorDelegate, terminal, executorService, OpiDialect.OPI_NL);
        final OpiCommunicationDelegate opiCommunicationDelegate = socketManager.createOpiCommunicationDelegate(errorDelegate, defaultT2Timeout);
        stateMachineManager.ongoingConnectionInfo(new OngoingConnectionInformation(socketManager));

        FlexoStateMachine stateMachine = new FlexoStateMachine.Builder()
                .initialiseAsAdministrationFlow(new OpiPaymentAdministrationDelegate<>(terminalDelegate, executorService))
                .opiCommunicationDelegate(opiCommunicationDelegate)
                .workstationId(Workstation.id(terminal.workstationId()))
                .logger(stateMachineManager.createLogger())
                .xmlMapper()
                .languageCode(terminal.languageCode())
                .terminal(terminal)
                .build();
        stateMachineManager.startStateMachine(executorService, stateMachine, socketManager, terminalDelegate, stateMachineManager.paymentActive());
    }

    @Override
    public void close() throws Exception {
        // For the thread pool, already submitted flows still run, and later submissions are
        // rejected. The per-call executors created for aborts on a new connection end with their
        // abort.
        executorService.shutdown();
    }
}

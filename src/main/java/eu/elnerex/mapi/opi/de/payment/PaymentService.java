/*
 * Runs payment, account verification, card read and abort requests against an external terminal,
 * each on a new thread, so the caller returns at once and results arrive through the supplied
 * delegate. Each entry point logs an INITIATED event, then checks the shared static paymentActive
 * and abortActive flags and refuses a conflicting request with an error on the delegate. Flows
 * that start a transaction or a card read take a numbered claim on paymentActive through
 * claimPayment and give it back through releasePayment in a finally block, while aborts reuse the
 * number that is current when they start. The payment overloads lead into either the five-argument
 * payment or initiatePayment, which differ only in whether SALE skips the amount check, and each
 * builds a PaymentStateMachine over a cached terminal service.
 */
package eu.elnerex.mapi.opi.de.payment;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.request.CardReadRequest;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.payment.CardCircuit;
import eu.elnerex.mapi.core.payment.SocketMode;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.terminal.TerminalAccessedBy;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.core.util.LogRequest;
import eu.elnerex.mapi.core.util.LogStatus;
import eu.elnerex.mapi.core.util.LogType;
import eu.elnerex.mapi.core.util.XmlSerializer;
import eu.elnerex.mapi.opi.api.administration.response.PaymentAdministrationDelegate;
import eu.elnerex.mapi.opi.api.payment.OpiPaymentApi;
import eu.elnerex.mapi.opi.api.payment.request.Payment;
import eu.elnerex.mapi.opi.core.BaseService;
import eu.elnerex.mapi.opi.core.OpiServiceFactory;
import eu.elnerex.mapi.opi.core.OpiServiceFactoryImpl;
import eu.elnerex.mapi.opi.core.terminal.client.SocketFactory;
import eu.elnerex.mapi.opi.core.terminal.client.TerminalClientFactory;
import eu.elnerex.mapi.opi.de.payment.machine.AbortStateMachine;
import eu.elnerex.mapi.opi.de.payment.machine.PaymentStateMachine;

import hidden.org.apache.commons.lang3.StringUtils;

/**
 * A class for operating transactions.
 * <p>
 * It allows you to perform payments, account verification, card reads and abort a transaction.
 */
public class PaymentService extends BaseService implements OpiPaymentApi {

    /**
     * Supplies the cached terminal-specific service that each state machine talks to; it is built
     * once per service instance and shared by all of that instance's flows.
     */
    private final OpiServiceFactory opiServiceFactory;

    /**
     * Uses the base class's default socket and client factories and a default factory
     * implementation.
     */
    public PaymentService() {
        super(XmlSerializer.instance());
        this.opiServiceFactory = new OpiServiceFactoryImpl();
    }

    /**
     * Passes the same client factory to the base class and to the service factory, so every state
     * machine built here uses the supplied transport.
     */
    public PaymentService(SocketFactory socketFactory, TerminalClientFactory terminalClientFactory) {
        super(XmlSerializer.instance(), socketFactory, terminalClientFactory);
        this.opiServiceFactory = new OpiServiceFactoryImpl(terminalClientFactory);
    }

    /**
     * Static, so it is shared across every PaymentService instance: one busy flag guards the whole
     * process, not each terminal separately.
     */
    private static volatile boolean paymentActive = false;
    /**
     * Set while an abort thread runs; until that abort's finally block clears it, further aborts
     * that reach this check are refused with a secondary-flow error.
     */
    private static volatile boolean abortActive = false;

    /**
     * Counts the flows that have claimed paymentActive. A flow clears the flag only while no later
     * flow has claimed it, so a cancelled flow that ends late leaves the next flow's flag set.
     */
    private static volatile int paymentFlows;

    /**
     * Created lazily on the first call to instance(); objects made through the public constructors
     * are separate but still share the static flags.
     */
    private static PaymentService instance;

    public static PaymentService instance() {
        if (instance == null) {
            instance = new PaymentService();
        }
        return instance;
    }

    /**
     * Holds the machine most recently built by any flow thread, so cancelOngoingPayment reaches
     * only that one; it is assigned on the worker thread, so right after a payment call returns it
     * can still hold null or the previous flow's machine.
     */
    private volatile PaymentStateMachine paymentStateMachine;


    @Override
    public void payment(ExternalTerminal externalTerminal, Payment payment, eu.elnerex.mapi.opi.api.payment.response.PaymentDelegate paymentDelegate) {
        // Takes the card circuit and socket mode from the payment itself and goes through the full
        // amount check, SALE included.
        payment(externalTerminal, payment, payment.cardCircuit(), paymentDelegate, payment.socketMode());
    }

    @Override
    public void payment(ExternalTerminal externalTerminal, eu.elnerex.mapi.core.payment.Payment payment, eu.elnerex.mapi.core.api.response.delegate.PaymentDelegate paymentDelegate) {
        // Routes the core payment type to initiatePayment, where a SALE is accepted even when
        // hasInvalidAmount reports true.
        initiatePayment(externalTerminal, payment, payment.cardCircuit(), paymentDelegate, payment.socketMode());
    }

    @Override
    public void abortOnNewConnection(ExternalTerminal externalTerminal, PaymentAdministrationDelegate paymentAdministrationDelegate) {
        abort(externalTerminal, paymentAdministrationDelegate);
    }

    @Override
    public void abortOnNewConnection(ExternalTerminal externalTerminal, TerminalDelegate terminalDelegate) {
        abort(externalTerminal, terminalDelegate);
    }


    @Override
    public void payment(ExternalTerminal externalTerminal, eu.elnerex.mapi.core.payment.Payment payment, PaymentDelegate delegate, SocketMode socketMode) {
        // No card circuit is chosen here; null is passed on to the state machine.
        payment(externalTerminal, payment, null, delegate, socketMode);
    }

    @Override
    public void payment(ExternalTerminal externalTerminal, eu.elnerex.mapi.core.payment.Payment payment, PaymentDelegate delegate) {
        // Defaults to a null card circuit and SocketMode.SINGLE.
        payment(externalTerminal, payment, null, delegate, SocketMode.SINGLE);
    }

    @Override
    public void payment(ExternalTerminal externalTerminal, eu.elnerex.mapi.core.payment.Payment payment, CardCircuit cardCircuit, PaymentDelegate delegate) {
        payment(externalTerminal, payment, cardCircuit, delegate, SocketMode.SINGLE);
    }

    @Override
    public void payment(final ExternalTerminal externalTerminal, final eu.elnerex.mapi.core.payment.Payment payment, final CardCircuit cardCircuit, final PaymentDelegate delegate, final SocketMode socketMode) {
        // The type name is split on underscores and rejoined with spaces, and split drops empty
        // pieces, so a name printed as A_B or A__B is logged as "A B".
        ElkLogger.instance().log(LogRequest.builder()
                .transaction_type(StringUtils.join(StringUtils.split(payment.type().toString(), '_'), ' '))
                .protocol(externalTerminal.terminalType().toString())
                .transaction_status(LogStatus.INITIATED)
                .type(LogType.TRANSACTION).build());

        // claimPayment and releasePayment are static synchronized and so lock this same monitor,
        // which means the busy test and the claim cannot interleave with another flow's release.
        synchronized (PaymentService.class) {
            // Only terminals accessed LOCAL are refused while a flow is active; other terminals
            // start a new flow anyway and take a higher flow number, so only the newest claim can
            // clear the flag.
            if (TerminalAccessedBy.LOCAL.equals(externalTerminal.terminalAccessedBy()) && paymentActive) {
                primaryFlowAlreadyHappening(delegate);
            } else if (payment.hasInvalidAmount()) {
                // Rejected before any thread starts or any flag is set, so the error reaches the
                // delegate on the caller's thread.
                delegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.AMOUNT_REQUIRED));
            } else {

                // The flag is checked and set on the caller's thread under the class lock, so of
                // two calls at once only one starts a flow. The finally block clears it even if
                // building the state machine or the payment throws, unless a later flow has
                // claimed it since.
                final int flow = claimPayment();

                final Thread paymentThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The terminal service is fetched and the machine is built on the
                            // worker thread, so setup cost stays off the caller, and a failure
                            // here still runs the finally block.
                            paymentStateMachine = new PaymentStateMachine(serializer,
                                    opiServiceFactory.forTerminalCached(externalTerminal, socketFactory),
                                    externalTerminal);

                            paymentStateMachine.startPayment(payment, cardCircuit, delegate, socketMode);
                        } finally {
                            releasePayment(flow);
                        }
                    }
                });

                // The name lets payment threads be picked out in thread dumps and logs.
                paymentThread.setName("[Thread: Payment]");
                paymentThread.start();
            }
        }
    }

    @Override
    public void accountVerification(final ExternalTerminal externalTerminal, final eu.elnerex.mapi.core.payment.Payment payment,
                                    final eu.elnerex.mapi.core.api.response.delegate.PaymentDelegate paymentDelegate) {
        ElkLogger.instance().log(LogRequest.builder()
                .transaction_type(StringUtils.join(StringUtils.split(payment.type().toString(), '_'), ' '))
                .protocol(externalTerminal.terminalType().toString())
                .transaction_status(LogStatus.INITIATED)
                .type(LogType.TRANSACTION).build());

        synchronized (PaymentService.class) {
            if (TerminalAccessedBy.LOCAL.equals(externalTerminal.terminalAccessedBy()) && paymentActive) {
                primaryFlowAlreadyHappening(paymentDelegate);
            } else {

                // No amount check here: account verification claims the flag as soon as the LOCAL
                // busy test passes.
                final int flow = claimPayment();

                final Thread accountVerificationThread = new Thread(() -> {
                    try {
                        paymentStateMachine = new PaymentStateMachine(serializer,
                                opiServiceFactory.forTerminalCached(externalTerminal, socketFactory),
                                externalTerminal);
                        // Uses the two-argument startPayment, with no card circuit or socket mode.
                        paymentStateMachine.startPayment(payment, paymentDelegate);
                    } finally {
                        releasePayment(flow);
                    }
                });

                accountVerificationThread.setName("[Thread: Account Verification]");
                accountVerificationThread.start();
            }
        }
    }

    /**
     * Cancel ongoing payment process if started.
     * Upon calling payment methods the execution of these methods is forwarded to a different thread.
     * To stop the thread of the payment process this method can be called if a payment is in progress.
     * If no payment is in progress, no matter the thread state it will do nothing.
     */
    public void cancelOngoingPayment() {
        // Clears the flag directly rather than through releasePayment, so paymentFlows is
        // unchanged; when the stopped flow's thread later reaches its finally block, it clears the
        // flag again only if no newer flow has claimed it since.
        if (paymentActive && paymentStateMachine != null) {
            paymentStateMachine.stopPayment();
            paymentActive = false;
        }
    }

    public void initiatePayment(final ExternalTerminal externalTerminal, final eu.elnerex.mapi.core.payment.Payment payment, final CardCircuit cardCircuit, final eu.elnerex.mapi.core.api.response.delegate.PaymentDelegate delegate, final SocketMode socketMode) {
        ElkLogger.instance().log(LogRequest.builder()
                .transaction_type(StringUtils.join(StringUtils.split(payment.type().toString(), '_'), ' '))
                .protocol(externalTerminal.terminalType().toString())
                .transaction_status(LogStatus.INITIATED)
                .type(LogType.TRANSACTION).build());

        synchronized (PaymentService.class) {
            if (TerminalAccessedBy.LOCAL.equals(externalTerminal.terminalAccessedBy()) && paymentActive) {
                primaryFlowAlreadyHappening(delegate);
            } else if (!eu.elnerex.mapi.core.payment.Payment.Type.SALE.equals(payment.type()) && payment.hasInvalidAmount()) {
                delegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.AMOUNT_REQUIRED));
            } else {

                final int flow = claimPayment();

                final Thread paymentThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            paymentStateMachine = new PaymentStateMachine(serializer,
                                    opiServiceFactory.forTerminalCached(externalTerminal, socketFactory),
                                    externalTerminal);

                            paymentStateMachine.startPayment(payment, cardCircuit, delegate, socketMode);
                        } finally {
                            releasePayment(flow);
                        }
                    }
                });

                paymentThread.setName("[Thread: Payment]");
                paymentThread.start();
            }
        }
    }

    public void cardRead(final ExternalTerminal externalTerminal,
                         final eu.elnerex.mapi.core.payment.CardReadDelegate delegate,
                         final CardReadRequest cardReadRequest) {

        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type("card read")
                .protocol(externalTerminal.terminalType().toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION).build());

        // Unlike the payment flows, the card read machine and its terminal service are built on
        // the caller's thread before the flag is touched, so a failure here throws to the caller
        // and claims nothing.
        final CardReadStateMachine cardReadStateMachine = new CardReadStateMachine(serializer,
                opiServiceFactory.forTerminalCached(externalTerminal, socketFactory),
                externalTerminal, cardReadRequest);

        // Card read does not test paymentActive, but it does set it. Payments and aborts therefore
        // treat a running card read as an active flow until the read ends. A read that starts while
        // another flow holds the flag leaves it to that flow: 0 is no flow's number.
        final int flow;
        synchronized (PaymentService.class) {
            // Worked example: with paymentFlows at 2 and no flow active, the read claims 3 and
            // later clears the flag if nothing has claimed after it; if a flow is active, the read
            // gets 0 and leaves the flag to that flow.
            flow = paymentActive ? 0 : claimPayment();
        }

        final Thread cardReadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The read runs on its own thread even though its machine was built above, so
                    // the caller returns before the terminal answers.
                    cardReadStateMachine.readCard(delegate);
                } finally {
                    releasePayment(flow);
                }
            }
        });

        cardReadThread.setName("[Thread: Card Read]");
        cardReadThread.start();
    }

    public void paymentAfterCardRead(ExternalTerminal externalTerminal, eu.elnerex.mapi.core.payment.Payment payment,
                                     final eu.elnerex.mapi.core.api.response.delegate.PaymentDelegate delegate) {
        ElkLogger.instance().log(LogRequest.builder()
                .transaction_type(StringUtils.join(StringUtils.split(payment.type().toString(), '_'), ' '))
                .protocol(externalTerminal.terminalType().toString())
                .transaction_status(LogStatus.INITIATED)
                .type(LogType.TRANSACTION).build());

        synchronized (PaymentService.class) {
            // Here the busy test checks communicationDelegate instead of the access type: a
            // terminal without a communication delegate is refused while any flow holds the flag,
            // a card read included.
            if (externalTerminal.communicationDelegate() == null && paymentActive) {
                primaryFlowAlreadyHappening(delegate);
            } else {

                final int flow = claimPayment();

                final Thread paymentThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            paymentStateMachine = new PaymentStateMachine(serializer,
                                    opiServiceFactory.forTerminalCached(externalTerminal, socketFactory),
                                    externalTerminal);

                            // directlyStartPayment is the entry used after a card read, in place
                            // of startPayment.
                            paymentStateMachine.directlyStartPayment(payment, delegate);
                        } finally {
                            releasePayment(flow);
                        }
                    }
                });

                paymentThread.setName("[Thread: Payment After CardRead]");
                paymentThread.start();
            }
        }
    }

    @Override
    public void abort(final ExternalTerminal externalTerminal, final eu.elnerex.mapi.opi.PaymentAdministrationDelegate delegate) {
        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type("abort on same connection")
                .protocol(externalTerminal.terminalType().toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION).build());

        // Set before the checks below, so the log marks a merchant abort even when the abort is
        // refused.
        ElkLogger.instance().setAbortByMerchant(true);

        // This variant applies both checks to every terminal, whatever its access type; the
        // TerminalDelegate overload checks only LOCAL terminals.
        if (!paymentActive) {
            notAFlowHappening(delegate);
        } else if (abortActive) {
            secondaryFlowAlreadyHappening(delegate);
        } else {
            // Set on the caller's thread before the abort thread starts, so a second abort that
            // arrives meanwhile on this path sees it and is refused.
            abortActive = true;
            // A snapshot of the latest flow number, not a new claim. Worked example: if
            // paymentFlows is 3 here and no flow claims before the abort ends, releasePayment(3)
            // clears the flag; if a payment claims 4 in the meantime, the flag stays set for that
            // payment.
            final int flow = paymentFlows;

            // Built on the caller's thread, so a failure while getting the terminal service
            // reaches the caller instead of the abort thread.
            final AbortStateMachine abortStateMachine = new AbortStateMachine(serializer,
                    opiServiceFactory.forTerminalCached(externalTerminal, socketFactory),
                    externalTerminal);


            final Thread abortThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        abortStateMachine.abort(delegate);
                    } finally {
                        // The payment flag is cleared together with the abort flag whether the
                        // abort succeeded or not, so a new payment can start afterwards. A payment
                        // started after this abort keeps its flag.
                        abortActive = false;
                        releasePayment(flow);
                    }
                }
            });

            abortThread.setName("[Thread: Abort]");
            abortThread.start();
        }
    }

    @Override
    public void abort(final ExternalTerminal externalTerminal, final TerminalDelegate delegate) {
        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type("abort on same connection")
                .protocol(externalTerminal.terminalType().toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION).build());

        ElkLogger.instance().setAbortByMerchant(true);

        // For terminals not accessed LOCAL both checks are skipped, so the abort is sent even when
        // no flow is active or another abort is running.
        if (TerminalAccessedBy.LOCAL.equals(externalTerminal.terminalAccessedBy()) && !paymentActive) {
            notAFlowHappening(delegate);
        } else if (TerminalAccessedBy.LOCAL.equals(externalTerminal.terminalAccessedBy()) && abortActive) {
            secondaryFlowAlreadyHappening(delegate);
        } else {
            abortActive = true;
            // Same snapshot rule as the other abort: the payment flag is cleared afterwards only
            // if no flow has claimed after this point.
            final int flow = paymentFlows;

            final AbortStateMachine abortStateMachine = new AbortStateMachine(serializer,
                    opiServiceFactory.forTerminalCached(externalTerminal, socketFactory),
                    externalTerminal);

            final Thread abortThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        abortStateMachine.abort(delegate);
                    } finally {
                        // Cleared before the payment flag is released; once both are done, the
                        // flags no longer block a new payment or a new abort.
                        abortActive = false;
                        releasePayment(flow);
                    }
                }
            });
            abortThread.setName("[Thread: Abort]");
            abortThread.start();
        }
    }

    /** Sets paymentActive for a new flow and returns the flow's number. */
    private static synchronized int claimPayment() {
        // The flag is set even when it is already true, so each concurrent non-LOCAL flow takes
        // ownership over from the one before.
        paymentActive = true;
        // Pre-increment, so the first claim returns 1 and each later claim returns a number above
        // every earlier one until the int wraps.
        return ++paymentFlows;
    }

    /** Clears paymentActive, unless a later flow than the given one has claimed it. */
    private static synchronized void releasePayment(int flow) {
        // Worked example: flow A claims 1, then a non-LOCAL flow B claims 2; when A ends,
        // releasePayment(1) leaves the flag set because paymentFlows is 2, and only B's
        // releasePayment(2) clears it.
        if (flow == paymentFlows) {
            paymentActive = false;
        }
    }

    /**
     * Reports the error through both onError forms of the delegate, first as the bare MAPIError
     * and then wrapped in an Error result; the helpers below follow the same pattern.
     */
    private void notAFlowHappening(TerminalDelegate delegate) {
        delegate.onError(MAPIError.NOT_A_FLOW_HAPPENING);
        delegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.NOT_A_FLOW_HAPPENING));
    }

    private void notAFlowHappening(eu.elnerex.mapi.core.api.response.delegate.PaymentDelegate delegate) {
        delegate.onError(MAPIError.NOT_A_FLOW_HAPPENING);
        delegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.NOT_A_FLOW_HAPPENING));
    }

    /**
     * Sent when a terminal that the busy test applies to asks to start a flow while paymentActive
     * is set.
     */
    private void primaryFlowAlreadyHappening(eu.elnerex.mapi.core.api.response.delegate.PaymentDelegate delegate) {
        delegate.onError(MAPIError.FLOW_ALREADY_HAPPENING);
        delegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.FLOW_ALREADY_HAPPENING));
    }


    /**
     * Sent when an abort arrives while abortActive is still set by an earlier abort.
     */
    private void secondaryFlowAlreadyHappening(TerminalDelegate delegate) {
        delegate.onError(MAPIError.SECONDARY_FLOW_ALREADY_HAPPENING);
        delegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.SECONDARY_FLOW_ALREADY_HAPPENING));
    }
}

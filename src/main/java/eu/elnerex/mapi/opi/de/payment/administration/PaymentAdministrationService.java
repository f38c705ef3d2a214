/*
 * Runs the German OPI payment-terminal administration operations: status and login,
 * reconciliation, initialisation, startup, ticket and message retrieval, factory reset, TMS calls,
 * service menus, Mifare UID reads and payment recovery. Each operation follows the same path. It
 * logs an INITIATED terminal action through ElkLogger, builds a fresh state machine from the
 * shared serializer and a terminal connection obtained from opiServiceFactory, and hands the
 * machine's start call to the inherited run with a label. Results return through the caller's
 * delegate, which is wrapped in an adapter only for Mifare UID reads and for payment recovery.
 * Payment recovery has the most steps. It may cancel the ongoing payment and wait one second, then
 * asks for the last payment result, checks that the request id matches, and two seconds later
 * fetches the last ticket by STAN. All of these steps answer through one proxy delegate that keeps
 * the first result.
 */
package eu.elnerex.mapi.opi.de.payment.administration;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.api.OpiDEApi;
import eu.elnerex.mapi.core.api.request.CardReadRequest;
import eu.elnerex.mapi.core.api.request.RecoverPaymentRequest;
import eu.elnerex.mapi.core.api.request.RetrieveLastTicketRequest;
import eu.elnerex.mapi.core.api.request.TerminalAdministrationOperationType;
import eu.elnerex.mapi.core.api.request.TerminalCommandRequest;
import eu.elnerex.mapi.core.api.request.TerminalOperationType;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.api.response.delegate.TokenDelegate;
import eu.elnerex.mapi.core.api.response.result.Error;
import eu.elnerex.mapi.core.api.response.result.TokenResult;
import eu.elnerex.mapi.core.payment.Agent;
import eu.elnerex.mapi.core.payment.AudioOutput;
import eu.elnerex.mapi.core.payment.CardReadDelegate;
import eu.elnerex.mapi.core.payment.CardReadResult;
import eu.elnerex.mapi.core.payment.CardReaderStatusDelegate;
import eu.elnerex.mapi.core.payment.EReceiptRequest;
import eu.elnerex.mapi.core.payment.PaymentAdministrationResult;
import eu.elnerex.mapi.core.payment.PaymentReceipt;
import eu.elnerex.mapi.core.payment.PaymentResult;
import eu.elnerex.mapi.core.payment.SignatureDelegate;
import eu.elnerex.mapi.core.payment.SocketMode;
import eu.elnerex.mapi.core.payment.TextLine;
import eu.elnerex.mapi.core.requests.ResultState;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.terminal.SalesType;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.core.util.LogRequest;
import eu.elnerex.mapi.core.util.LogStatus;
import eu.elnerex.mapi.core.util.LogType;
import eu.elnerex.mapi.core.util.XmlSerializer;
import eu.elnerex.mapi.opi.api.administration.OpiAdministrationApi;
import eu.elnerex.mapi.opi.api.administration.response.PaymentAdministrationDelegate;
import eu.elnerex.mapi.opi.core.BaseService;
import eu.elnerex.mapi.opi.core.OpiServiceFactory;
import eu.elnerex.mapi.opi.core.OpiServiceFactoryImpl;
import eu.elnerex.mapi.opi.core.terminal.client.SocketFactory;
import eu.elnerex.mapi.opi.core.terminal.client.TerminalClientFactory;
import eu.elnerex.mapi.opi.de.payment.CardReadStateMachine;
import eu.elnerex.mapi.opi.de.payment.PaymentService;
import eu.elnerex.mapi.opi.de.payment.ServiceRequest;
import eu.elnerex.mapi.opi.de.payment.administration.callTMS.CallTMSStateMachine;
import eu.elnerex.mapi.opi.de.payment.administration.checkPassword.CheckPasswordStateMachine;
import eu.elnerex.mapi.opi.de.payment.administration.elmeVersionInfo.ElmeVersionInfoStateMachine;
import eu.elnerex.mapi.opi.de.payment.administration.factoryReset.FactoryResetStateMachine;
import eu.elnerex.mapi.opi.de.payment.administration.factoryReset.ResetToFactorySettingsStateMachine;
import eu.elnerex.mapi.opi.de.payment.administration.initialisation.InitialisationStateMachine;
import eu.elnerex.mapi.opi.de.payment.administration.oamServerApplications.OAMServerApplicationsStateMachine;
import eu.elnerex.mapi.opi.de.payment.administration.onlineAgent.TerminalCommandStateMachine;
import eu.elnerex.mapi.opi.de.payment.administration.reconciliation.ReconciliationStateMachine;
import eu.elnerex.mapi.opi.de.payment.administration.reconciliation.ReconciliationType;
import eu.elnerex.mapi.opi.de.payment.administration.repeat.RepeatLastPaymentStateMachine;
import eu.elnerex.mapi.opi.de.payment.administration.retrieveTerminalMenuItem.RetrieveTerminalMenuItemStateMachine;
import eu.elnerex.mapi.opi.de.payment.administration.serviceMenu.ServiceMenuStateMachine;
import eu.elnerex.mapi.opi.de.payment.administration.startup.StartUpStateMachine;
import eu.elnerex.mapi.opi.de.payment.administration.status.CardReaderStatusStateMachine;
import eu.elnerex.mapi.opi.de.payment.administration.status.LoginStateMachine;
import eu.elnerex.mapi.opi.de.payment.administration.terminalOperation.TerminalOperationStateMachine;
import eu.elnerex.mapi.opi.de.payment.administration.ticket.RetrieveLastTicketStateMachine;

import hidden.org.apache.commons.lang3.StringUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The class implements both OpiDEApi and OpiAdministrationApi, so several public methods share a
 * name and differ only in delegate type. All of them funnel into the private helpers further down,
 * so a change to one helper changes every overload that reaches it.
 */
public class PaymentAdministrationService extends BaseService implements OpiDEApi, OpiAdministrationApi {

    /**
     * Builds the per-terminal connection object handed to every state machine, through forTerminal
     * or forTerminalCached. It is fixed at construction; the package-private constructor lets a
     * caller supply its own factory.
     */
    private final OpiServiceFactory opiServiceFactory;
    /**
     * Lazily created by instance(). It always holds an object built with the public constructor,
     * never one built with the injecting constructor.
     */
    private static PaymentAdministrationService instance;
    /**
     * Holds the proxy created by the most recent payment recovery. Each call to
     * proxyTerminalDelegate replaces it, so it refers only to the latest recovery.
     */
    private TerminalDelegate proxyTerminalDelegate;

    /**
     * Pause between a matching last-payment result and the follow-up last-ticket request during
     * recovery. It is passed to Timer.schedule, which reads it as milliseconds.
     */
    private static final int RECOVER_PAYMENT_RETRIEVE_LAST_TICKET_DELAY_MILLIS = 2_000;

    /**
     * Uses the shared XmlSerializer and a new OpiServiceFactoryImpl. It leaves the socket and
     * terminal-client factories to the one-argument superclass constructor.
     */
    public PaymentAdministrationService() {
        super(XmlSerializer.instance());
        opiServiceFactory = new OpiServiceFactoryImpl();
    }

    /**
     * The first call creates the object and every later call returns that same object. Callers
     * that need injected factories must use the package-private constructor instead.
     */
    public static PaymentAdministrationService instance() {
        if (instance == null) {
            instance = new PaymentAdministrationService();
        }
        return instance;
    }

    /**
     * Lets a caller in this package replace the socket factory, the service factory and the
     * terminal-client factory. The serializer is still the shared XmlSerializer instance.
     */
    PaymentAdministrationService(
            final SocketFactory socketFactory,
            final OpiServiceFactory opiServiceFactory,
            final TerminalClientFactory terminalClientFactory
    ) {
        super(XmlSerializer.instance(), socketFactory, terminalClientFactory);
        this.opiServiceFactory = opiServiceFactory;
    }

    /**
     * Goes to the login state machine, the same path as login() and the other two status
     * overloads. It does not send the service request that getStatus uses.
     */
    @Override
    public void status(final ExternalTerminal terminal, final TerminalDelegate terminalDelegate) {
        returnLogin(terminal, terminalDelegate);
    }

    @Override
    public void getStatus(final ExternalTerminal terminal, final TerminalDelegate terminalDelegate) {

        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type("status")
                .protocol(terminal.terminalType().toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());
        // Unlike status(), this sends a generic ServiceRequest built for the terminal through
        // OPIDEServiceRequestStateMachine rather than using the login machine.
        final OPIDEServiceRequestStateMachine machine = new OPIDEServiceRequestStateMachine(
                serializer,
                opiServiceFactory.forTerminal(terminal, socketFactory),
                terminal,
                ServiceRequest.getStatus(terminal)
        );
        // The label "LogStatus" is also used by returnLogin, so the run label alone does not tell
        // getStatus and status apart.
        run(() -> machine.start(terminalDelegate), "LogStatus");
    }

    @Override
    public void repeatLastMessage(final ExternalTerminal terminal, final TerminalDelegate terminalDelegate) {
        // Uses RepeatLastPaymentStateMachine, the same path that payment recovery starts with. It
        // is not the service-request path of repeatLastServiceMessage.
        returnLastMessage(terminal, terminalDelegate);
    }

    @Override
    public void repeatLastServiceMessage(final ExternalTerminal terminal, final TerminalDelegate terminalDelegate) {

        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type("Repeat last service message")
                .protocol(terminal.terminalType().toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());
        // The request carries the terminal's workstationId and SocketMode.SINGLE. The answer comes
        // from the generic service-request machine, not from the repeat-last-payment machine.
        final OPIDEServiceRequestStateMachine machine = new OPIDEServiceRequestStateMachine(
                serializer,
                opiServiceFactory.forTerminal(terminal, socketFactory),
                terminal,
                ServiceRequest.repeatLastMessage(terminal.workstationId(), SocketMode.SINGLE, terminal)
        );
        run(() -> machine.start(terminalDelegate), "RepeatLastServiceMessage");
    }

    @Override
    public void reprintLastTicket(final ExternalTerminal terminal, final TerminalDelegate terminalDelegate) {
        // Passes an empty RetrieveLastTicketRequest, so no paymentSTAN is set. By contrast, the
        // recovery flow fills in the STAN before asking for the ticket.
        returnLastTicket(terminal, new RetrieveLastTicketRequest(), terminalDelegate);
    }

    @Override
    public void retrieveLastTicket(final ExternalTerminal terminal, final TerminalDelegate terminalDelegate) {
        // Resolves to the three-argument overload below, which ends in returnLastTicket, the same
        // place reprintLastTicket reaches.
        retrieveLastTicket(terminal, new RetrieveLastTicketRequest(), terminalDelegate);
    }

    @Override
    public void status(final ExternalTerminal terminal, final PaymentAdministrationDelegate paymentAdministrationDelegate) {
        // Compiles only because this delegate type is assignable to TerminalDelegate. It therefore
        // follows exactly the same login path as the TerminalDelegate overload.
        returnLogin(terminal, paymentAdministrationDelegate);
    }

    @Override
    public void callTMS(ExternalTerminal terminal, TerminalDelegate delegate, String jobName) {
        // jobName goes unchanged into the CallTMS machine's constructor; no null or empty check
        // happens here.
        returnCallTMS(terminal, delegate, jobName);
    }

    @Override
    public void checkPassword(ExternalTerminal terminal, TerminalDelegate delegate) {
        returnCheckPassword(terminal, delegate);
    }

    @Override
    public void factoryReset(ExternalTerminal terminal, TerminalDelegate delegate) {
        // Goes to the deprecated FactoryResetStateMachine path. resetToFactorySettings below uses
        // ResetToFactorySettingsStateMachine, although both machines are driven through a method
        // called factoryReset.
        returnFactoryReset(terminal, delegate);
    }

    @Override
    public void resetToFactorySettings(ExternalTerminal terminal, TerminalDelegate delegate) {
        returnResetToFactorySettings(terminal, delegate);
    }

    @Override
    public void terminalCommand(final ExternalTerminal terminal,
                                final TerminalDelegate terminalDelegate,
                                final TerminalCommandRequest terminalCommandRequest,
                                final Agent agent) {
        // The agent supplies both the log text and the run label through description(), so it must
        // be non-null before the call.
        doOnlineAgent(terminal, terminalDelegate, terminalCommandRequest, agent);
    }

    @Override
    public void terminalOperation(final ExternalTerminal terminal,
                                  final TerminalDelegate delegate,
                                  final TerminalOperationType terminalOperationType) {
        // Maps the operation type to a RequestType by its toString text. If no RequestType
        // constant has that exact name, Enum.valueOf throws IllegalArgumentException before
        // anything is logged or run.
        doTerminalOperation(terminal, delegate, RequestType.valueOf(terminalOperationType.toString()));
    }

    @Override
    public void terminalAdministrationOperation(final ExternalTerminal terminal,
                                                final TerminalDelegate delegate,
                                                final TerminalAdministrationOperationType terminalAdministrationOperationType) {
        // Uses the same TerminalOperationStateMachine class as terminalOperation, built from the
        // administration operation type instead of a RequestType.
        doTerminalAdministrationOperation(terminal, delegate, terminalAdministrationOperationType);
    }

    @Override
    public void repeatLastMessage(final ExternalTerminal terminal,
                                  final PaymentAdministrationDelegate paymentAdministrationDelegate) {
        returnLastMessage(terminal, paymentAdministrationDelegate);
    }

    @Override
    public void reprintLastTicket(final ExternalTerminal terminal,
                                  final PaymentAdministrationDelegate paymentAdministrationDelegate) {
        // Takes the three-argument retrieveLastTicket overload and so ends in returnLastTicket
        // with no STAN set.
        retrieveLastTicket(terminal, new RetrieveLastTicketRequest(), paymentAdministrationDelegate);
    }

    @Override
    public void repeatLastPaymentResult(final ExternalTerminal terminal, final eu.elnerex.mapi.opi.PaymentAdministrationDelegate delegate) {
        // Same repeat-last-payment path as repeatLastMessage; the delegate type only needs to be
        // assignable to TerminalDelegate.
        returnLastMessage(terminal, delegate);
    }

    @Override
    public void reprintLastTicket(final ExternalTerminal terminal, final eu.elnerex.mapi.opi.PaymentAdministrationDelegate delegate) {
        retrieveLastTicket(terminal, new RetrieveLastTicketRequest(), delegate);
    }

    @Override
    public void startup(final ExternalTerminal terminal, final eu.elnerex.mapi.opi.PaymentAdministrationDelegate delegate) {
        doStartup(terminal, delegate);
    }

    @Override
    public void startup(final ExternalTerminal terminal, final TerminalDelegate delegate) {
        doStartup(terminal, delegate);
    }

    @Override
    public void status(final ExternalTerminal terminal, final eu.elnerex.mapi.opi.PaymentAdministrationDelegate delegate) {
        returnLogin(terminal, delegate);
    }

    @Override
    public void reconciliationWithClosure(final ExternalTerminal terminal, final PaymentAdministrationDelegate delegate) {
        // reconciliationWithClosure and periodClosing both send PERIOD_CLOSING, so the two names
        // reach an identical machine.
        doReconciliation(terminal, delegate, ReconciliationType.PERIOD_CLOSING);
    }

    @Override
    public void reconciliationWithClosure(final ExternalTerminal terminal, final TerminalDelegate delegate) {
        doReconciliation(terminal, delegate, ReconciliationType.PERIOD_CLOSING);
    }

    @Override
    public void periodClosing(final ExternalTerminal terminal, final TerminalDelegate terminalDelegate) {
        doReconciliation(terminal, terminalDelegate, ReconciliationType.PERIOD_CLOSING);
    }

    @Override
    public void partialPeriodClosing(final ExternalTerminal terminal, final TerminalDelegate terminalDelegate) {
        // PARTIAL_PERIOD_CLOSING and TRANSACTION_OVERVIEW go through the same reconciliation
        // machine; only the type value differs.
        doReconciliation(terminal, terminalDelegate, ReconciliationType.PARTIAL_PERIOD_CLOSING);
    }

    @Override
    public void transactionOverview(final ExternalTerminal terminal, final TerminalDelegate terminalDelegate) {
        doReconciliation(terminal, terminalDelegate, ReconciliationType.TRANSACTION_OVERVIEW);
    }

    @Override
    public void ticketReprintPeriodClosing(final ExternalTerminal terminal, final TerminalDelegate terminalDelegate) {
        // Goes through the generic terminal-operation machine with a fixed RequestType rather than
        // through the reconciliation machine.
        doTerminalOperation(terminal, terminalDelegate, RequestType.TICKET_REPRINT_RECONCILIATION_WITH_CLOSURE);
    }

    @Override
    public void initialisation(final ExternalTerminal terminal, final PaymentAdministrationDelegate delegate) {
        doInitialise(terminal, delegate);
    }

    @Override
    public void initialisation(final ExternalTerminal terminal, final TerminalDelegate delegate) {
        doInitialise(terminal, delegate);
    }

    @Override
    public void recoverPayment(final ExternalTerminal terminal,
                               final String paymentRequestId,
                               final TerminalDelegate terminalDelegate) {
        // Only paymentRequestId is set on the builder. The ticket request that recovery makes
        // later therefore uses whatever paymentSTAN() returns for a request built without a STAN.
        recoverPayment(terminal,
                RecoverPaymentRequest.builder()
                        .paymentRequestId(paymentRequestId)
                        .build(),
                terminalDelegate);
    }

    @Override
    public void recoverPayment(final ExternalTerminal terminal,
                               final RecoverPaymentRequest recoverPaymentRequest,
                               final TerminalDelegate terminalDelegate) {
        // When the terminal asks to cut its previous connection, recovery is delayed; otherwise it
        // starts at once on the calling thread.
        if (terminal.cutPreviousConnection()) {
            // cancelOngoingPayment takes no terminal argument, so it acts on whatever payment the
            // PaymentService singleton is running.
            PaymentService.instance().cancelOngoingPayment();
            // Wait one second after cancelling the ongoing payment before recovering. The timer
            // runs this one task, so its thread ends with it.
            final Timer timer = new Timer();
            timer.schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            timer.cancel();
                            doRecoverPayment(terminal, recoverPaymentRequest, terminalDelegate);
                        }
                    },
                    1000L);
        } else {
            // No cancellation and no wait. doRecoverPayment only logs and hands the
            // repeat-last-payment machine to run.
            doRecoverPayment(terminal, recoverPaymentRequest, terminalDelegate);
        }
    }

    @Override
    public void readMifareUID(ExternalTerminal terminal, TokenDelegate tokenDelegate) {
        // The caller's TokenDelegate is adapted to a CardReadDelegate before the card read starts.
        returnMifareUID(terminal, tokenDelegate);
    }

    @Override
    public void cardReaderStatus(ExternalTerminal terminal, CardReaderStatusDelegate delegate) {
        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type("card reader status")
                .protocol(terminal.terminalType().toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());
        // The machine is driven through cardReaderStatus rather than a start method, and the
        // CardReaderStatusDelegate receives the answer directly without any adapter.
        final CardReaderStatusStateMachine machine = new CardReaderStatusStateMachine
                (serializer, opiServiceFactory.forTerminal(terminal, socketFactory), terminal);
        run(new Runnable() {
            public void run() {
                machine.cardReaderStatus(delegate);
            }
        }, "CardReaderStatus");
    }

    @Override
    public void showSales(final ExternalTerminal terminal,
                          final SalesType salesType,
                          final TerminalDelegate terminalDelegate) {

        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type("ShowSales")
                .protocol(terminal.terminalType().toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());
        // The sales type is folded into the ServiceRequest itself, so the generic service-request
        // machine needs no extra argument.
        final OPIDEServiceRequestStateMachine machine = new OPIDEServiceRequestStateMachine(
                serializer,
                opiServiceFactory.forTerminal(terminal, socketFactory),
                terminal,
                ServiceRequest.showSales(terminal, salesType)
        );
        run(() -> machine.start(terminalDelegate), "ShowSales");
    }

    @Override
    public void startServiceMenu(ExternalTerminal terminal, TerminalDelegate delegate) {
        returnStartServiceMenu(terminal, delegate);
    }

    @Override
    public void oamServerApplications(ExternalTerminal terminal, TerminalDelegate delegate) {
        returnOAMServerApplications(terminal, delegate);
    }

    @Override
    public void elmeVersionInfo(ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        returnElmeVersionInfo(terminal, terminalDelegate);
    }

    @Override
    public void retrieveTerminalMenuItem(ExternalTerminal terminal,
                                         TerminalDelegate terminalDelegate,
                                         String terminalMenuItemPath) {
        returnTerminalMenuItem(terminal, terminalDelegate, terminalMenuItemPath);
    }

    @Override
    public void login(ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        returnLogin(terminal, terminalDelegate);
    }

    @Override
    public void elmeExecuteCronJobs(ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        returnElmeExecuteCronJobs(terminal, terminalDelegate);
    }

    @Override
    public void retrieveLastTicket(ExternalTerminal terminal,
                                   RetrieveLastTicketRequest retrieveLastTicketRequest,
                                   TerminalDelegate terminalDelegate) {
        returnLastTicket(terminal, retrieveLastTicketRequest, terminalDelegate);
    }

    /**
     * A Mifare UID read is a contactless-only card read whose outcome is reported as a token
     * result.
     */
    private void returnMifareUID(final ExternalTerminal terminal, TokenDelegate tokenDelegate) {
        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type("read mifare uid")
                .protocol(terminal.terminalType().toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());
        // Chip and magnetic stripe are switched off and readMifareUID is on, so only the
        // contactless interface is asked to read.
        final CardReadRequest cardReadRequest = CardReadRequest.builder().chip(false).contactless(true).magneticStripe(false).readMifareUID(true).build();
        // The only operation here that uses forTerminalCached; every other one takes its
        // connection from forTerminal.
        final CardReadStateMachine machine = new CardReadStateMachine(serializer, opiServiceFactory.forTerminalCached(terminal, socketFactory), terminal, cardReadRequest);
        run(new Runnable() {
            public void run() {
                machine.readCard(proxyReadMifareUIDDelegate(tokenDelegate));
            }
        }, "Read Mifare UID");
    }

    /**
     * Adapts card-read callbacks to token callbacks. Success keeps only the result state, failure
     * becomes a READ_MIFARE_UID_FAILED error, and the UID, errors and audio pass straight through.
     */
    private CardReadDelegate proxyReadMifareUIDDelegate(TokenDelegate tokenDelegate) {
        return new CardReadDelegate() {
            @Override
            public void onSuccess(CardReadResult result) {
                // Only the state is copied from CardReadResult; the UID reaches the caller
                // separately through the cardUID callback.
                tokenDelegate.onTokenSuccess(TokenResult.builder().state(result.state()).build());
            }

            @Override
            public void onFailure(ResultState result) {
                // The failure state is kept inside a TokenResult attached to the error, so the
                // caller can still see which state ended the read.
                tokenDelegate.onError(new Error(MAPIError.READ_MIFARE_UID_FAILED, TokenResult.builder().state(result).build()));
            }

            @Override
            public void onError(Error error) {
                tokenDelegate.onError(error);
            }

            @Override
            public void cardUID(String cardUID) {
                tokenDelegate.cardUID(cardUID);
            }

            @Override
            public void playAudioOutput(AudioOutput audioOutput) {
                tokenDelegate.playAudioOutput(audioOutput);
            }
        };
    }

    private void doStartup(final ExternalTerminal terminal, final TerminalDelegate delegate) {

        // Like every helper here, it logs INITIATED before the machine exists; the machine's own
        // code handles any later status.
        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type("startup")
                .protocol(terminal.terminalType().toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());
        final StartUpStateMachine machine = new StartUpStateMachine
                (serializer, opiServiceFactory.forTerminal(terminal, socketFactory), terminal);
        run(new Runnable() {
            public void run() {
                machine.startup(delegate);
            }
        }, "Startup");
    }

    private void doReconciliation(final ExternalTerminal terminal,
                                  final TerminalDelegate delegate,
                                  final ReconciliationType reconciliationType) {

        // The log's action text comes from the reconciliation type, so the log tells period
        // closing, partial closing and transaction overview apart.
        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type(reconciliationType.logActionType())
                .protocol(terminal.terminalType().toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());
        final ReconciliationStateMachine machine = new ReconciliationStateMachine(
                serializer, opiServiceFactory.forTerminal(terminal, socketFactory), reconciliationType, terminal);

        // The run label is "ReconciliationWithClosure" for all three reconciliation types; only
        // the log entry carries the type's own text.
        run(() -> machine.reconciliate(delegate), "ReconciliationWithClosure");
    }

    private void doInitialise(final ExternalTerminal terminal, final TerminalDelegate delegate) {

        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type("initialise")
                .protocol(terminal.terminalType().toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());
        final InitialisationStateMachine machine = new InitialisationStateMachine
                (serializer, opiServiceFactory.forTerminal(terminal, socketFactory), terminal);
        run(new Runnable() {
            public void run() {
                machine.initialize(delegate);
            }
        }, "Initialisation");
    }

    /**
     * Shared by reprintLastTicket, retrieveLastTicket and the recovery proxy. The request decides
     * whether a specific STAN is asked for.
     */
    private void returnLastTicket(final ExternalTerminal terminal,
                                  final RetrieveLastTicketRequest retrieveLastTicketRequest,
                                  final TerminalDelegate delegate) {

        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type("retrieve last ticket")
                .protocol(terminal.terminalType().toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());
        final RetrieveLastTicketStateMachine machine = new RetrieveLastTicketStateMachine(
                serializer,
                opiServiceFactory.forTerminal(terminal, socketFactory),
                terminal,
                retrieveLastTicketRequest
        );

        run(new Runnable() {
            public void run() {
                machine.retrieveLastTicket(delegate);
            }
        }, "RetrieveLastTicket");
    }

    /**
     * Serves repeatLastMessage, repeatLastPaymentResult and the first step of payment recovery.
     * During recovery, the delegate is the proxy built by proxyTerminalDelegate.
     */
    private void returnLastMessage(final ExternalTerminal terminal, final TerminalDelegate delegate) {

        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type("repeat last message")
                .protocol(terminal.terminalType().toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());
        final RepeatLastPaymentStateMachine machine = new RepeatLastPaymentStateMachine
                (serializer, opiServiceFactory.forTerminal(terminal, socketFactory), terminal);
        run(new Runnable() {
            public void run() {
                machine.repeatLastPayment(delegate);
            }
        }, "RepeatLastPaymentResult");
    }

    /**
     * Serves status, login and the other status overloads; the machine is driven through its
     * status method.
     */
    private void returnLogin(final ExternalTerminal terminal, final TerminalDelegate delegate) {

        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type("login")
                .protocol(terminal.terminalType().toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());
        final LoginStateMachine machine = new LoginStateMachine
                (serializer, opiServiceFactory.forTerminal(terminal, socketFactory), terminal);
        run(new Runnable() {
            public void run() {
                machine.status(delegate);
            }
        }, "LogStatus");
    }

    private void returnElmeExecuteCronJobs(final ExternalTerminal terminal, final TerminalDelegate delegate) {

        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type("ElmeExecuteCronJobs")
                .protocol(terminal.terminalType().toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());
        // Another request sent through the generic service-request machine, like getStatus,
        // showSales and repeatLastServiceMessage.
        final OPIDEServiceRequestStateMachine machine = new OPIDEServiceRequestStateMachine(
                serializer,
                opiServiceFactory.forTerminal(terminal, socketFactory),
                terminal,
                ServiceRequest.elmeExecuteCronJobs(terminal)
        );
        run(() -> machine.start(delegate), "ElmeExecuteCronJobs");
    }

    @Deprecated
    // use returnResetToFactorySettings method instead
    private void returnFactoryReset(final ExternalTerminal terminal, final TerminalDelegate delegate) {

        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type("factory reset")
                .protocol(terminal.terminalType().toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());
        final FactoryResetStateMachine machine = new FactoryResetStateMachine
                (serializer, opiServiceFactory.forTerminal(terminal, socketFactory), terminal);
        run(new Runnable() {
            public void run() {
                machine.factoryReset(delegate);
            }
        }, "FactoryReset");
    }

    /**
     * Runs under the label "FactoryReset", the same label used by the deprecated path above.
     */
    private void returnResetToFactorySettings(final ExternalTerminal terminal, final TerminalDelegate delegate) {

        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type("reset to factory settings")
                .protocol(terminal.terminalType().toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());
        final ResetToFactorySettingsStateMachine machine = new ResetToFactorySettingsStateMachine
                (serializer, opiServiceFactory.forTerminal(terminal, socketFactory), terminal);
        run(new Runnable() {
            public void run() {
                machine.factoryReset(delegate);
            }
        }, "FactoryReset");
    }

    private void doTerminalOperation(final ExternalTerminal terminal,
                                     final TerminalDelegate delegate,
                                     final RequestType requestType) {

        // splitByCharacterTypeCamelCase splits at changes in character type and the parts are
        // joined with spaces. A value such as "TicketReprint" becomes "Ticket Reprint" in the log.
        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type(StringUtils.join(StringUtils.splitByCharacterTypeCamelCase(requestType.value()), ' '))
                .protocol(terminal.terminalType().toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());
        final TerminalOperationStateMachine machine = new TerminalOperationStateMachine
                (serializer, opiServiceFactory.forTerminal(terminal, socketFactory), terminal, requestType);
        run(new Runnable() {
            public void run() {
                machine.terminalOperation(delegate);
            }
        }, requestType.toString());
    }

    private void doOnlineAgent(final ExternalTerminal terminal,
                               final TerminalDelegate delegate,
                               final TerminalCommandRequest terminalCommandRequest,
                               final Agent agent) {

        // Split and joined the same way as in doTerminalOperation, while the run label below uses
        // the raw description.
        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type(StringUtils.join(StringUtils.splitByCharacterTypeCamelCase(agent.description()), ' '))
                .protocol(terminal.terminalType().toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());
        final TerminalCommandStateMachine machine = new TerminalCommandStateMachine
                (serializer, opiServiceFactory.forTerminal(terminal, socketFactory), terminal, terminalCommandRequest, agent);
        run(new Runnable() {
            public void run() {
                machine.onlineAgent(delegate);
            }
        }, agent.description());
    }

    private void doTerminalAdministrationOperation(final ExternalTerminal terminal,
                                                   final TerminalDelegate delegate,
                                                   final TerminalAdministrationOperationType terminalAdministrationOperationType) {

        // The description is split at case changes for the log text, as in doTerminalOperation,
        // and used raw as the run label.
        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type(StringUtils.join(StringUtils.splitByCharacterTypeCamelCase(terminalAdministrationOperationType.description()), ' '))
                .protocol(terminal.terminalType().toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());
        final TerminalOperationStateMachine machine = new TerminalOperationStateMachine
                (serializer, opiServiceFactory.forTerminal(terminal, socketFactory), terminal, terminalAdministrationOperationType);
        run(new Runnable() {
            public void run() {
                machine.terminalOperation(delegate);
            }
        }, terminalAdministrationOperationType.description());
    }

    private void returnCallTMS(final ExternalTerminal terminal, final TerminalDelegate delegate, final String jobName) {

        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type("call tms")
                .protocol(terminal.terminalType().toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());
        // jobName is fixed into the machine at construction and then used by its callTMS call.
        final CallTMSStateMachine machine = new CallTMSStateMachine(serializer, opiServiceFactory.forTerminal(terminal, socketFactory), jobName, terminal);
        run(new Runnable() {
            public void run() {
                machine.callTMS(delegate);
            }
        }, "CallTMS");
    }

    private void returnCheckPassword(final ExternalTerminal terminal, final TerminalDelegate delegate) {

        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type("check password")
                .protocol(terminal.terminalType().toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());
        final CheckPasswordStateMachine machine = new CheckPasswordStateMachine
                (serializer, opiServiceFactory.forTerminal(terminal, socketFactory), terminal);
        // Runs under the label "CallTMS", the same label as returnCallTMS.
        run(new Runnable() {
            public void run() {
                machine.checkPassword(delegate);
            }
        }, "CallTMS");
    }


    private void returnStartServiceMenu(ExternalTerminal terminal, final TerminalDelegate delegate) {

        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type("service menu")
                .protocol(terminal.terminalType().toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());
        final ServiceMenuStateMachine machine = new ServiceMenuStateMachine
                (serializer, opiServiceFactory.forTerminal(terminal, socketFactory), terminal);
        run(new Runnable() {
            public void run() {
                machine.serviceMenu(delegate);
            }
        }, "ServiceMenu");
    }

    private void returnOAMServerApplications(ExternalTerminal terminal, final TerminalDelegate delegate) {

        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type("oam server application")
                .protocol(terminal.terminalType().toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());
        final OAMServerApplicationsStateMachine machine = new OAMServerApplicationsStateMachine
                (serializer, opiServiceFactory.forTerminal(terminal, socketFactory), terminal);
        run(new Runnable() {
            public void run() {
                machine.oamServerApplications(delegate);
            }
        }, "OAMServerList");
    }

    private void doRecoverPayment(final ExternalTerminal terminal,
                                  final RecoverPaymentRequest recoverPaymentRequest,
                                  final TerminalDelegate terminalDelegate) {
        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type("recover payment")
                .protocol(terminal.terminalType().toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());
        // A fresh proxy with an empty result slot is built for every recovery. Asking for the last
        // payment result is the first step; the proxy decides whether a ticket request follows.
        returnLastMessage(terminal, proxyTerminalDelegate(terminal, recoverPaymentRequest, terminalDelegate));
    }

    private void returnElmeVersionInfo(ExternalTerminal terminal, final TerminalDelegate terminalDelegate) {

        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type("elme version info")
                .protocol(terminal.terminalType().toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());
        final ElmeVersionInfoStateMachine machine = new ElmeVersionInfoStateMachine(serializer, opiServiceFactory.forTerminal(terminal, socketFactory), terminal);
        run(new Runnable() {
            @Override
            public void run() {
                machine.elmeVersionInfo(terminalDelegate);
            }
        }, "ElmeVersionInfo");
    }

    private void returnTerminalMenuItem(ExternalTerminal terminal, final TerminalDelegate terminalDelegate, String terminalMenuItemPath) {
        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type("retrieve terminal menu item")
                .protocol(terminal.terminalType().toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());
        // The menu path is not part of the machine's construction; it is passed in when menu is
        // called on the run path.
        final RetrieveTerminalMenuItemStateMachine machine = new RetrieveTerminalMenuItemStateMachine(serializer, opiServiceFactory.forTerminal(terminal, socketFactory), terminal);
        run(new Runnable() {
            @Override
            public void run() {
                machine.menu(terminalDelegate, terminalMenuItemPath);
            }
        }, "RetrieveTerminalMenuItem");
    }

    /**
     * Builds the recovery delegate, which handles two answers in sequence. The first success is
     * the last payment result: it is stored, checked against the expected request id, and followed
     * by a delayed ticket request. Later answers come from the ticket request and are merged with
     * the stored payment result before they reach the caller.
     */
    private TerminalDelegate proxyTerminalDelegate(final ExternalTerminal terminal,
                                                   final RecoverPaymentRequest recoverPaymentRequest,
                                                   final TerminalDelegate terminalDelegate) {

        // Locals captured by the anonymous class must be effectively final, so a one-element array
        // is used as a slot. It starts null and, once set by the first success, is never cleared.
        final PaymentAdministrationResult[] paymentAdministrationResult = new PaymentAdministrationResult[1];
        // The proxy is stored in a field as well as returned. The timer task passes the proxy
        // itself to the ticket request, so a recovery started meanwhile does not take its answer.
        proxyTerminalDelegate = new TerminalDelegate() {

            @Override
            public void onPaymentAdministrationSuccess(PaymentAdministrationResult result) {
                // An empty slot means this is the answer from the repeat-last-payment step. A
                // filled slot means the answer came from the ticket request.
                if (paymentAdministrationResult[0] == null) {
                    paymentAdministrationResult[0] = result;
                    // For example, a recovery for request id "R1" whose last payment also has id
                    // "R1" leads to a ticket request 2000 ms later. A last payment with "R2" ends
                    // in REQUEST_ID_NOT_EQUAL and no ticket is fetched.
                    if (areRequestIdsEqual(result, recoverPaymentRequest.paymentRequestId())) {
                        final Timer timer = new Timer();
                        final TerminalDelegate proxy = this;
                        // The ticket request is made 2000 ms after the matching result, on a new
                        // Timer thread that ends with it. It passes this proxy, so the ticket
                        // phase answers through this same proxy and lands in the filled-slot
                        // branches.
                        timer.schedule(new TimerTask() {
                            public void run() {
                                timer.cancel();
                                // The ticket is looked up by the STAN from the recovery request,
                                // not by the request id used for the match.
                                returnLastTicket(terminal,
                                        RetrieveLastTicketRequest.builder()
                                                .paymentSTAN(recoverPaymentRequest.paymentSTAN())
                                                .build(),
                                        proxy);
                            }
                        }, RECOVER_PAYMENT_RETRIEVE_LAST_TICKET_DELAY_MILLIS);
                    } else {
                        // This log entry has an empty action type and is marked COMPLETED. The
                        // slot was already filled above, so any later success on this proxy takes
                        // the else branch.
                        ElkLogger.instance().log(LogRequest.builder()
                                .terminal_action_type("")
                                .protocol(terminal.terminalType().toString())
                                .terminal_action_result(MAPIError.REQUEST_ID_NOT_EQUAL.toString())
                                .terminal_action_status(LogStatus.COMPLETED)
                                .type(LogType.TERMINAL_ACTION)
                                .build());
                        // This error carries no result object, so the caller does not receive the
                        // mismatched payment result.
                        terminalDelegate.onError(new Error(MAPIError.REQUEST_ID_NOT_EQUAL));
                    }
                } else {
                    // The log records the ticket result's state, but the caller receives the
                    // stored payment result; the ticket result itself is not forwarded.
                    ElkLogger.instance().log(LogRequest.builder()
                            .terminal_action_type("recover payment")
                            .protocol(terminal.terminalType().toString())
                            .terminal_action_result(result.state().toString())
                            .terminal_action_status(LogStatus.COMPLETED)
                            .type(LogType.TERMINAL_ACTION)
                            .build());
                    terminalDelegate.onPaymentAdministrationSuccess(paymentAdministrationResult[0]);
                }
            }

            @Override
            public void onError(Error error) {
                // When the error has no result, the log records FAILURE in place of a state.
                ElkLogger.instance().log(LogRequest.builder()
                        .terminal_action_type("recover payment")
                        .protocol(terminal.terminalType().toString())
                        .terminal_action_result((error.result() != null) ? error.result().state().toString() : ResultState.FAILURE.toString())
                        .terminal_action_status(LogStatus.COMPLETED)
                        .type(LogType.TERMINAL_ACTION)
                        .build());
                //paymentAdministrationResult == null means that we had exception from lastPaymentResult
                //eventually paymentAdministrationResult!=null means that we already had response from lastPaymentResult and now it's from lastTicket
                if (paymentAdministrationResult[0] != null) {
                    //error is already PaymentAdministrationResult which can not be overrode
                    if (error.result() instanceof PaymentAdministrationResult) {
                        //in case it is just FAILURE with no exception from low layers we still have success state
                        if (ResultState.FAILURE.equals(error.result().state())) {
                            // The ticket-phase error is dropped here; the caller sees only
                            // onPaymentAdministrationSuccess carrying the stored payment result.
                            terminalDelegate.onPaymentAdministrationSuccess(paymentAdministrationResult[0]);
                        }
                        //if error is present we will return error
                        else {
                            ((PaymentAdministrationResult) error.result()).result(paymentAdministrationResult[0]);
                            // The stored payment result is attached inside the error's own result,
                            // so the caller gets both the ticket failure and the recovered
                            // payment.
                            terminalDelegate.onError(error);
                        }
                    }
                    //error has no result and we create one out of it
                    else if (error.result() == null) {
                        // Wraps the stored payment result in a FAILURE
                        // PaymentAdministrationResult, so the caller receives the recovered
                        // payment even though the ticket phase failed without any result of its
                        // own.
                        PaymentAdministrationResult mapperResult = PaymentAdministrationResult.failure(ResultState.FAILURE);
                        mapperResult.result(paymentAdministrationResult[0]);
                        error.result(mapperResult);
                        terminalDelegate.onError(error);
                    }
                    //error has some other implementation of Result class
                    else {
                        // For any other result type, the error is forwarded unchanged and the
                        // stored payment result is not attached.
                        terminalDelegate.onError(error);
                    }
                } else {
                    // An empty slot means no success has arrived yet, so no ticket request was
                    // scheduled and nothing needs merging.
                    terminalDelegate.onError(error);
                }
            }

            @Override
            public void printCustomerReceiptAndSignature(PaymentReceipt paymentReceipt) {
                // These pass-through callbacks serve both phases. Receipts, journal data, terminal
                // output, audio, e-receipts and signature requests from either step reach the
                // caller as they arrive.
                terminalDelegate.printCustomerReceiptAndSignature(paymentReceipt);
            }

            @Override
            public void printMerchantReceiptAndSignature(PaymentReceipt paymentReceipt) {
                terminalDelegate.printMerchantReceiptAndSignature(paymentReceipt);
            }

            @Override
            public void printDccOffer(PaymentReceipt paymentReceipt) {
                terminalDelegate.printDccOffer(paymentReceipt);
            }

            @Override
            public void printJournalReceipt(PaymentReceipt paymentReceipt) {
                terminalDelegate.printJournalReceipt(paymentReceipt);
            }

            @Override
            public void storeEJournal(String journal) {
                terminalDelegate.storeEJournal(journal);
            }

            @Override
            public void showTerminalOutput(List<String> lines) {
                terminalDelegate.showTerminalOutput(lines);
            }

            @Override
            public void showTerminalOutputLines(List<TextLine> lines) {
                terminalDelegate.showTerminalOutputLines(lines);
            }

            @Override
            public void playAudioOutput(AudioOutput audioOutput) {
                terminalDelegate.playAudioOutput(audioOutput);
            }

            @Override
            public void eReceipt(EReceiptRequest eReceiptRequest) {
                terminalDelegate.eReceipt(eReceiptRequest);
            }

            @Override
            public void askCustomerSignature(SignatureDelegate.SignatureAsked signatureAsked) {
                terminalDelegate.askCustomerSignature(signatureAsked);
            }
        };

        return proxyTerminalDelegate;
    }

    /**
     * The cast requires result.result() to be a PaymentResult, and equals is called on its
     * requestId, so that id must be non-null. A null paymentRequestId simply gives false, and the
     * match is exact and case-sensitive.
     */
    private boolean areRequestIdsEqual(final PaymentAdministrationResult result,
                                       final String paymentRequestId) {
        return ((PaymentResult) result.result()).requestId().equals(paymentRequestId);
    }
}

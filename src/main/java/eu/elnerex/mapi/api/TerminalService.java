/*
 * Acts as one entry point for terminal operations. Each TerminalApi method looks up the
 * implementation for the given terminal's type and passes its arguments and delegate on unchanged.
 * Results and failures from the chosen implementation reach the caller through the
 * TerminalDelegate or TokenDelegate that was passed in; these methods return nothing themselves.
 * Three operations first validate the workstation id: repeatLastMessage, repeatLastServiceMessage
 * and reprintLastTicket. When that check fails they report an Error to the delegate instead of
 * forwarding. No state is kept between calls, so every call resolves its target again.
 */
package eu.elnerex.mapi.api;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.Workstation;
import eu.elnerex.mapi.core.api.TerminalApi;
import eu.elnerex.mapi.core.api.request.CardDetectionRequest;
import eu.elnerex.mapi.core.api.request.DisplayRequest;
import eu.elnerex.mapi.core.api.request.GetSetupStatusRequest;
import eu.elnerex.mapi.core.api.request.OnlineAgentRequest;
import eu.elnerex.mapi.core.api.request.RecoverPaymentRequest;
import eu.elnerex.mapi.core.api.request.RetrieveLastTicketRequest;
import eu.elnerex.mapi.core.api.request.SetupTerminalRequest;
import eu.elnerex.mapi.core.api.request.TerminalAdministrationRequest;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.api.response.delegate.TokenDelegate;
import eu.elnerex.mapi.core.payment.ValidationException;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.terminal.SalesType;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.opi.nl.payment.administration.PaymentAdministrationService;

// Forwards each terminal operation to the payment administration service matching the terminal's type.
public class TerminalService implements TerminalApi {

  /**
   * Maps a terminal type to its implementation, each got through that package's static instance().
   * The three NL variants share one service, the three DE variants another, and the two CH
   * variants a third. Any type not listed falls to default and throws
   * UnsupportedOperationException carrying the UNSUPPORTED description. No public method here
   * catches it, so it reaches their caller rather than the delegate. A null terminal type fails
   * earlier with a NullPointerException, as a Java switch on a null enum does.
   */
  private TerminalApi instance(ExternalTerminal.TerminalType terminalType) throws UnsupportedOperationException {
    // Runs on every dispatch, before the type is examined, so the handler setup is requested even
    // for calls that end in UnsupportedOperationException.
    ElkLogger.instance().initDefaultUncaughtExceptionHandler();
    switch (terminalType) {
      case ATTENDED_OPI_NL:
      case UNATTENDED_OPI_NL:
      case OPI_NL:
        return PaymentAdministrationService.instance();
      case ATTENDED_OPI_DE:
      case UNATTENDED_OPI_DE:
      case OPI_DE:
        // The DE and CH services share the simple name PaymentAdministrationService with the
        // imported NL one, so they are written fully qualified here.
        return eu.elnerex.mapi.opi.de.payment.administration.PaymentAdministrationService.instance();
      case ATTENDED_OPI_CH:
      case OPI_CH:
        return eu.elnerex.mapi.opi.ch.PaymentAdministrationService.instance();
      default:
        throw new UnsupportedOperationException(MAPIError.UNSUPPORTED.description());
    }
  }

  /**
   * Every method without a try block follows this pattern: resolve the service from
   * externalTerminal.terminalType(), then pass the call through. A null externalTerminal raises
   * NullPointerException before any lookup.
   */
  @Override
  public void status(ExternalTerminal externalTerminal, TerminalDelegate terminalDelegate) {
    instance(externalTerminal.terminalType()).status(externalTerminal, terminalDelegate);
  }

  @Override
  public void getStatus(ExternalTerminal externalTerminal, TerminalDelegate terminalDelegate) {
    instance(externalTerminal.terminalType()).getStatus(externalTerminal, terminalDelegate);
  }

  @Override
  public void repeatLastMessage(ExternalTerminal externalTerminal, TerminalDelegate terminalDelegate) {
    // Validation comes first, so a terminal whose workstation id fails the check never reaches the
    // type lookup or the terminal service.
    try {
      Workstation.validateWorkstationId(externalTerminal);
      instance(externalTerminal.terminalType()).repeatLastMessage(externalTerminal, terminalDelegate);
    } catch (ValidationException e) {
      // A failed check goes to the delegate with the exception's error code instead of being
      // thrown. Error is written fully qualified because java.lang.Error is visible by default and
      // would otherwise be meant.
      terminalDelegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(e.errorCode()));
    }
  }

  @Override
  public void repeatLastServiceMessage(ExternalTerminal externalTerminal, TerminalDelegate terminalDelegate) {
    // Same validate-then-forward order as repeatLastMessage, with the failure also reported
    // through onError.
    try {
      Workstation.validateWorkstationId(externalTerminal);
      instance(externalTerminal.terminalType()).repeatLastServiceMessage(externalTerminal, terminalDelegate);
    } catch (ValidationException e) {
      terminalDelegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(e.errorCode()));
    }
  }

  @Override
  public void reprintLastTicket(ExternalTerminal externalTerminal, TerminalDelegate terminalDelegate) {
    // Same validate-then-forward order as repeatLastMessage; an UnsupportedOperationException from
    // the lookup is still not caught here.
    try {
      Workstation.validateWorkstationId(externalTerminal);
      instance(externalTerminal.terminalType()).reprintLastTicket(externalTerminal, terminalDelegate);
    } catch (ValidationException e) {
      terminalDelegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(e.errorCode()));
    }
  }

  @Override
  public void retrieveLastTicket(ExternalTerminal externalTerminal, TerminalDelegate terminalDelegate) {
    // Overload without a request object. The variant further down that takes a
    // RetrieveLastTicketRequest forwards to the matching overload on the resolved service.
    instance(externalTerminal.terminalType()).retrieveLastTicket(externalTerminal, terminalDelegate);
  }

  @Override
  public void readMifareUID(ExternalTerminal externalTerminal, TokenDelegate tokenDelegate) {
    // The only operation here that reports through a TokenDelegate instead of a TerminalDelegate.
    // That delegate is handed straight to the resolved service.
    instance(externalTerminal.terminalType()).readMifareUID(externalTerminal, tokenDelegate);
  }

  @Override
  public void transactionOverview(ExternalTerminal externalTerminal, TerminalDelegate terminalDelegate) {
    instance(externalTerminal.terminalType()).transactionOverview(externalTerminal, terminalDelegate);
  }

  @Override
  public void periodClosing(ExternalTerminal externalTerminal, TerminalDelegate terminalDelegate) {
    instance(externalTerminal.terminalType()).periodClosing(externalTerminal, terminalDelegate);
  }

  @Override
  public void partialPeriodClosing(ExternalTerminal externalTerminal, TerminalDelegate terminalDelegate) {
    instance(externalTerminal.terminalType()).partialPeriodClosing(externalTerminal, terminalDelegate);
  }

  @Override
  public void ticketReprintPeriodClosing(ExternalTerminal externalTerminal, TerminalDelegate terminalDelegate) {
    instance(externalTerminal.terminalType()).ticketReprintPeriodClosing(externalTerminal, terminalDelegate);
  }

  /**
   * Two recoverPayment overloads exist: this one names the payment by a plain id string, the next
   * by a RecoverPaymentRequest. Each forwards to the service overload with the same parameter
   * types, and neither checks the id here.
   */
  @Override
  public void recoverPayment(ExternalTerminal externalTerminal, String paymentRequestId, TerminalDelegate terminalDelegate) {
    instance(externalTerminal.terminalType()).recoverPayment(externalTerminal, paymentRequestId, terminalDelegate);
  }

  @Override
  public void recoverPayment(ExternalTerminal externalTerminal, RecoverPaymentRequest request, TerminalDelegate terminalDelegate) {
    instance(externalTerminal.terminalType()).recoverPayment(externalTerminal, request, terminalDelegate);
  }

  @Override
  public void cardCircuits(ExternalTerminal externalTerminal, TerminalDelegate terminalDelegate) {
    instance(externalTerminal.terminalType()).cardCircuits(externalTerminal, terminalDelegate);
  }

  @Override
  public void retrieveOpenPreAuthorisations(ExternalTerminal externalTerminal, TerminalDelegate terminalDelegate) {
    instance(externalTerminal.terminalType()).retrieveOpenPreAuthorisations(externalTerminal, terminalDelegate);
  }

  @Override
  public void activateTerminal(ExternalTerminal externalTerminal, TerminalDelegate terminalDelegate) {
    instance(externalTerminal.terminalType()).activateTerminal(externalTerminal, terminalDelegate);
  }

  @Override
  public void startup(ExternalTerminal externalTerminal, TerminalDelegate terminalDelegate) {
    instance(externalTerminal.terminalType()).startup(externalTerminal, terminalDelegate);
  }

  @Override
  public void terminalAdministrationOperation(ExternalTerminal externalTerminal,
      TerminalAdministrationRequest request,
      TerminalDelegate terminalDelegate) {
    // The request object is not inspected here; it goes to the resolved service as given, like the
    // other request-carrying calls below.
    instance(externalTerminal.terminalType()).terminalAdministrationOperation(externalTerminal, request, terminalDelegate);
  }

  @Override
  public void showDisplay(ExternalTerminal externalTerminal, DisplayRequest displayRequest, TerminalDelegate terminalDelegate) {
    instance(externalTerminal.terminalType()).showDisplay(externalTerminal, displayRequest, terminalDelegate);
  }

  @Override
  public void cardDetection(
      ExternalTerminal externalTerminal, CardDetectionRequest request, TerminalDelegate terminalDelegate) {
    instance(externalTerminal.terminalType()).cardDetection(externalTerminal, request, terminalDelegate);
  }

  @Override
  public void onlineAgent(
      ExternalTerminal externalTerminal, OnlineAgentRequest request, TerminalDelegate terminalDelegate) {
    instance(externalTerminal.terminalType()).onlineAgent(externalTerminal, request, terminalDelegate);
  }

  @Override
  public void abort(boolean isSilent, ExternalTerminal externalTerminal, TerminalDelegate terminalDelegate) {
    // isSilent is passed through untouched; this class never reads it, so what it changes is
    // decided by the resolved service.
    instance(externalTerminal.terminalType()).abort(isSilent, externalTerminal, terminalDelegate);
  }

  @Override
  public void abortOnNewConnection(boolean isSilent, ExternalTerminal externalTerminal, TerminalDelegate terminalDelegate) {
    // Same flag pass-through as abort; only the forwarded method differs.
    instance(externalTerminal.terminalType()).abortOnNewConnection(isSilent, externalTerminal, terminalDelegate);
  }

  @Override
  public void showSales(ExternalTerminal externalTerminal, SalesType salesType, TerminalDelegate terminalDelegate) {
    instance(externalTerminal.terminalType()).showSales(externalTerminal, salesType, terminalDelegate);
  }

  @Override
  public void login(ExternalTerminal externalTerminal, TerminalDelegate terminalDelegate) {
    instance(externalTerminal.terminalType()).login(externalTerminal, terminalDelegate);
  }

  @Override
  public void elmeExecuteCronJobs(ExternalTerminal externalTerminal, TerminalDelegate terminalDelegate) {
    instance(externalTerminal.terminalType()).elmeExecuteCronJobs(externalTerminal, terminalDelegate);
  }

  @Override
  public void suspend(ExternalTerminal externalTerminal, TerminalDelegate terminalDelegate) {
    instance(externalTerminal.terminalType()).suspend(externalTerminal, terminalDelegate);
  }

  @Override
  public void retrieveLastTicket(ExternalTerminal externalTerminal,
                                 RetrieveLastTicketRequest retrieveLastTicketRequest,
                                 TerminalDelegate terminalDelegate) {
    // Second retrieveLastTicket overload; Java picks it by the RetrieveLastTicketRequest
    // parameter, and it forwards to the same overload on the service.
    instance(externalTerminal.terminalType()).retrieveLastTicket(externalTerminal, retrieveLastTicketRequest, terminalDelegate);
  }

  @Override
  public void setupTerminal(ExternalTerminal externalTerminal,
                            SetupTerminalRequest request,
                            TerminalDelegate terminalDelegate) {
    instance(externalTerminal.terminalType()).setupTerminal(externalTerminal, request, terminalDelegate);
  }

  @Override
  public void getSetupStatus(ExternalTerminal externalTerminal,
                             GetSetupStatusRequest request,
                             TerminalDelegate terminalDelegate) {
    // As with setupTerminal, the request is passed on without any check, so a null request reaches
    // the resolved service as null.
    instance(externalTerminal.terminalType()).getSetupStatus(externalTerminal, request, terminalDelegate);
  }
}

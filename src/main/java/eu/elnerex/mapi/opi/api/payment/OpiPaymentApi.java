/*
 * Declares the OPI payment entry points that each dialect's service implements. Six methods are
 * abstract: three payment overloads, the two-argument abort and both abortOnNewConnection
 * overloads. Every other method defaults to TerminalApi.unsupported(), except the two abort
 * overloads that take a terminal and an administration delegate, which forward to the abstract
 * abort. Many overloads differ only by the package of their request or delegate type, so a call is
 * bound by the caller's static types, and a service must override the exact overload its callers
 * reach.
 */
package eu.elnerex.mapi.opi.api.payment;

import eu.elnerex.mapi.core.api.TerminalApi;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.api.response.delegate.TokenDelegate;
import eu.elnerex.mapi.core.payment.CardCircuit;
import eu.elnerex.mapi.core.payment.SocketMode;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.opi.api.administration.response.PaymentAdministrationDelegate;
import eu.elnerex.mapi.opi.api.payment.request.FinancialAdviceRequest;
import eu.elnerex.mapi.opi.api.payment.request.Payment;
import eu.elnerex.mapi.opi.api.payment.request.PreAuthorisationRequest;
import eu.elnerex.mapi.opi.core.token.TokenServiceDelegate;
import eu.elnerex.mapi.opi.nl.payment.administration.OpiNlPaymentAdministrationDelegate;

/**
 * Payments and aborts over OPI. Operations that only one dialect offers throw
 * UnsupportedOperationException unless that dialect's service overrides them.
 */
public interface OpiPaymentApi {

    /** Receives the outcome of a payment made through this API. */
    interface PaymentDelegate extends eu.elnerex.mapi.core.api.response.delegate.PaymentDelegate {
    }

    /**
     * This is the most specific overload for an OPI request Payment with an OPI response delegate,
     * because both types extend the ones below. A caller holding only a core Payment cannot reach
     * it.
     */
    void payment(ExternalTerminal terminal, Payment payment, eu.elnerex.mapi.opi.api.payment.response.PaymentDelegate paymentDelegate);

    /**
     * Takes any core PaymentDelegate. A caller holding the narrower OpiPaymentApi.PaymentDelegate
     * lands on the next overload instead, since Java picks the most specific applicable one.
     */
    void payment(ExternalTerminal terminal, eu.elnerex.mapi.core.payment.Payment payment, eu.elnerex.mapi.core.api.response.delegate.PaymentDelegate paymentDelegate);

    void payment(ExternalTerminal terminal, eu.elnerex.mapi.core.payment.Payment payment, PaymentDelegate paymentDelegate);

    /**
     * The SocketMode here is the payment package's SINGLE/DUAL enum, not
     * ExternalTerminal.SocketMode.
     */
    default void payment(ExternalTerminal terminal, eu.elnerex.mapi.core.payment.Payment payment, PaymentDelegate paymentDelegate, SocketMode socketMode) {
        TerminalApi.unsupported();
    }

    default void payment(ExternalTerminal terminal, eu.elnerex.mapi.core.payment.Payment payment, CardCircuit cardCircuit, PaymentDelegate paymentDelegate) {
        TerminalApi.unsupported();
    }

    default void payment(ExternalTerminal terminal, eu.elnerex.mapi.core.payment.Payment payment, CardCircuit cardCircuit, PaymentDelegate paymentDelegate, SocketMode socketMode) {
        TerminalApi.unsupported();
    }

    default void accountVerification(ExternalTerminal terminal, eu.elnerex.mapi.core.payment.Payment payment, eu.elnerex.mapi.core.api.response.delegate.PaymentDelegate paymentDelegate) {
        TerminalApi.unsupported();
    }

    /**
     * The two reservation overloads differ only by delegate type. Passing an OPI response delegate
     * picks this one because that type is the narrower one.
     */
    default void reservation(ExternalTerminal terminal, eu.elnerex.mapi.core.payment.Payment payment, eu.elnerex.mapi.opi.api.payment.response.PaymentDelegate paymentDelegate) {
        TerminalApi.unsupported();
    }

    default void reservation(ExternalTerminal terminal, eu.elnerex.mapi.core.payment.Payment payment, eu.elnerex.mapi.core.api.response.delegate.PaymentDelegate paymentDelegate) {
        TerminalApi.unsupported();
    }

    /**
     * The OPI request with a TokenServiceDelegate and the core request with a TokenDelegate are
     * separate overloads. Overriding one leaves the other unsupported.
     */
    default void preAuthorisation(ExternalTerminal terminal, PreAuthorisationRequest preAuthorisationRequest, TokenServiceDelegate tokenServiceDelegate) {
        TerminalApi.unsupported();
    }

    default void preAuthorisation(ExternalTerminal terminal, eu.elnerex.mapi.core.api.request.PreAuthorisationRequest preAuthorisationRequest, TokenDelegate tokenDelegate) {
        TerminalApi.unsupported();
    }

    default void financialAdvice(ExternalTerminal terminal, FinancialAdviceRequest financialAdviceRequest, TokenServiceDelegate tokenServiceDelegate) {
        TerminalApi.unsupported();
    }

    default void financialAdvice(ExternalTerminal terminal, eu.elnerex.mapi.core.api.request.FinancialAdviceRequest financialAdviceRequest, TokenDelegate tokenDelegate) {
        TerminalApi.unsupported();
    }

    default void flexo(ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        TerminalApi.unsupported();
    }

    /** Aborts the running flow over its own connection. */
    void abort(ExternalTerminal terminal, TerminalDelegate terminalDelegate);

    /**
     * The cast is what sends the call to the abstract abort. Without it, overload resolution would
     * pick this same method and recurse without end. Every administration delegate is a
     * TerminalDelegate, so the cast cannot fail.
     */
    default void abort(ExternalTerminal terminal, PaymentAdministrationDelegate paymentAdministrationDelegate) {
        abort(terminal, (TerminalDelegate) paymentAdministrationDelegate);
    }

    /**
     * The same applies here: this delegate type also extends the response package's administration
     * delegate, so without the cast the most specific match would be this method itself.
     */
    default void abort(ExternalTerminal terminal, eu.elnerex.mapi.opi.PaymentAdministrationDelegate paymentAdministrationDelegate) {
        abort(terminal, (TerminalDelegate) paymentAdministrationDelegate);
    }

    /**
     * Abort overloads without a terminal have no connection to forward to, so they stay
     * unsupported unless a service overrides them.
     */
    default void abort(PaymentAdministrationDelegate paymentAdministrationDelegate) {
        TerminalApi.unsupported();
    }

    default void abort(OpiNlPaymentAdministrationDelegate paymentAdministrationDelegate) {
        TerminalApi.unsupported();
    }

    /** Aborts the running flow over a connection of its own. */
    void abortOnNewConnection(ExternalTerminal terminal, TerminalDelegate terminalDelegate);

    /**
     * Unlike abort, this administration delegate overload has no forwarding default, so every
     * implementation must supply it.
     */
    void abortOnNewConnection(ExternalTerminal terminal, PaymentAdministrationDelegate paymentAdministrationDelegate);
}

package eu.elnerex.mapi.core;

/**
 * Returned with an input request: passInput answers it, abort cancels it.
 */
public interface InputCallback {
    void passInput(CashierInputCallback cashierInputCallback);

    void abort();
}

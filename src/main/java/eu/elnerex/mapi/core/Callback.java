package eu.elnerex.mapi.core;

/**
 * Handed to the integrator when the flow waits for it, for example while a signature is taken.
 * Calling proceed lets the flow go on.
 */
public interface Callback {
    void proceed();
}

package eu.elnerex.mapi.core.api.request.type;

/** Whether the terminal beeps when a button is pressed. */
public enum KeyBeep {
    ON,
    OFF
}

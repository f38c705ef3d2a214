package eu.elnerex.mapi.core.api.request.type;

/** Whether the terminal beeps when a window is shown. */
public enum ScreenBeep {
    ON,
    OFF
}

package eu.elnerex.mapi.core;

/**
 * Called by the integrator when a menu shown through showTerminalOutputMenu is answered. The
 * choice is read from the menu; back and stop leave it or the whole menu.
 */
public interface MenuInputCallback {
    void execute(Menu menu, boolean back, boolean stop);
}

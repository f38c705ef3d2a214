package eu.elnerex.mapi.core.payment;

import eu.elnerex.mapi.core.InputCallback;
import eu.elnerex.mapi.core.Menu;
import eu.elnerex.mapi.core.MenuInputCallback;

import java.util.List;

/**
 * Callbacks the integrator implements to drive terminal output and input. Every method is an empty
 * default, so only the needed ones have to be overridden.
 */
public interface TerminalOutputDelegate {

    /**
     * @deprecated use {@link #showTerminalOutputLines(List)}
     * @param lines to show on the integrated terminal
     */
    @Deprecated
    default void showTerminalOutput(List<String> lines) {}

    /** @param lines to show on the integrated terminal */
    default void showTerminalOutputLines(List<TextLine> lines) {}

    /**
     * Called with a main text and a sub text to show on the display.
     *
     * @param mainTextRequest main text to be displayed
     * @param subTextRequest sub text to be displayed
     */
    default void showOnCustomerDisplay(MainTextRequest mainTextRequest, DisplayTextRequest subTextRequest) {}

    /**
     * Called with a list of TextLine objects that should be shown on the customer-facing display.
     *
     * @param customerDisplayTextLines to show on the customer display
     */
    default void showOnCustomerDisplay(List<TextLine> customerDisplayTextLines) {}

    /**
     * Called when input from the cashier is required.
     *
     * @param cashierInput POJO which contains information on the required input.
     * @param inputCallback callback through which the entered input is returned.
     */
    default void askCashierInput(CashierInput cashierInput, InputCallback inputCallback) {}

    /**
     * Called when a menu should be shown.
     *
     * @param callback Callback that integrators should call when user selected a value in the menu.
     * @param menu POJO containing the menu data.
     */
    default void showTerminalOutputMenu(MenuInputCallback callback, Menu menu) {}

    /** Called when the integrator should stop the menu display. */
    default void stopMenu() {}

    /** Receives the UID read from the card. */
    default void cardUID(String cardUID) {}

    /**
     * Playing some sound file
     */
    default void playAudioOutput(AudioOutput audioOutput) {

    }
}

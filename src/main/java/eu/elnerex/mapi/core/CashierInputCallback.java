package eu.elnerex.mapi.core;

/**
 * The cashier's answer to an input request. Only the value that matches the command is read:
 * GetChar reads charCommand, GetConfirmation reads booleanCommand, and GetMenu, GetDecimals and
 * GetAmount read numberCommand.
 */
public interface CashierInputCallback {
    String charCommand();

    Boolean booleanCommand();

    Integer numberCommand();
}

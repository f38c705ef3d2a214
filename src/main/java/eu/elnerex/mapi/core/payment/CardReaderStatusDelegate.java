package eu.elnerex.mapi.core.payment;

/**
 * Receives the card reader state the terminal reports.
 */
public interface CardReaderStatusDelegate extends ErrorDelegate {

    void onCardReaderStatus(String cardReadingState);
}

package eu.elnerex.mapi.opi.nl.payment;

import eu.elnerex.mapi.core.Callback;
import eu.elnerex.mapi.core.InputCallback;
import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.Menu;
import eu.elnerex.mapi.core.MenuInputCallback;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.api.response.result.Error;
import eu.elnerex.mapi.core.payment.AudioOutput;
import eu.elnerex.mapi.core.payment.CashierInput;
import eu.elnerex.mapi.core.payment.DisplayTextRequest;
import eu.elnerex.mapi.core.payment.EReceiptRequest;
import eu.elnerex.mapi.core.payment.MainTextRequest;
import eu.elnerex.mapi.core.payment.PaymentReceipt;
import eu.elnerex.mapi.core.payment.PaymentAdministrationResult;
import eu.elnerex.mapi.core.payment.TextLine;
import eu.elnerex.mapi.core.requests.ResultState;
import eu.elnerex.mapi.opi.nl.domain.Delegate;
import eu.elnerex.mapi.opi.nl.domain.Result;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

/**
 * Hands what an administration state machine reports to the POS's terminal delegate. A successful
 * result arrives as onPaymentAdministrationSuccess; any other, or one that names an error, as
 * onError with the failed PaymentAdministrationResult attached. S is the type of that result's
 * payload.
 */
public class OpiPaymentAdministrationDelegate<S> implements Delegate {

    private final TerminalDelegate terminalDelegate;
    private final ExecutorService executorService;

    public OpiPaymentAdministrationDelegate(TerminalDelegate terminalDelegate, ExecutorService executorService) {
        this.terminalDelegate = terminalDelegate;
        this.executorService = executorService;
    }

    /**
     * Handed on through the executor, so it arrives once the state machine has stopped and its flow
     * has let go of the payment flag and the connection.
     */
    @Override
    public void onResult(Result result) {
        ConvertibleResultWrapper response = new ConvertibleResultWrapper(result);
        if (result.error() == null && ResultState.SUCCESS.equals(response.overallResult())) {
            executorService.execute(() -> terminalDelegate.onPaymentAdministrationSuccess(PaymentAdministrationResult.<S>success(response)));
        } else {
            executorService.execute(() -> terminalDelegate.onError(new Error(result.error() != null ? result.error() : MAPIError.PAYMENT_ADMINISTRATION_ERROR, PaymentAdministrationResult.<S>failure(response))));
        }
    }

    @Override
    public void onError(Error error) {
        terminalDelegate.onError(error);
    }

    @Override
    public void askCustomerIdentification(Callback callback) {
        callback.proceed();
    }

    @Override
    public void askMerchantSignature(Callback callback) {
        callback.proceed();
    }

    @Override
    public void askCustomerSignature(Callback callback) {
        terminalDelegate.askCustomerSignature(() -> executorService.execute(callback::proceed));
    }

    @Override
    public void eReceipt(EReceiptRequest eReceiptRequest) {
        terminalDelegate.eReceipt(eReceiptRequest);
    }

    @Override
    public void storeEJournal(String eJournal) {
        terminalDelegate.storeEJournal(eJournal);
    }

    @Override
    public void printJournalReceipt(PaymentReceipt paymentReceipt) {
        terminalDelegate.printJournalReceipt(paymentReceipt);
    }

    @Override
    public void printMerchantReceiptAndSignature(PaymentReceipt paymentReceipt) {
        terminalDelegate.printMerchantReceiptAndSignature(paymentReceipt);
    }

    @Override
    public void printCustomerReceiptAndSignature(PaymentReceipt paymentReceipt) {
        terminalDelegate.printCustomerReceiptAndSignature(paymentReceipt);
    }

    @Override
    public void printDccOffer(PaymentReceipt paymentReceipt) {
        terminalDelegate.printDccOffer(paymentReceipt);
    }

    /** The terminal delegate has no delivery step, so delivery always counts as done. */
    @Override
    public void onDeliverGoodsOrServices(Consumer<Boolean> deliveryCallback) {
        deliveryCallback.accept(true);
    }

    @Override
    public void showTerminalOutput(List<String> lines) {
        terminalDelegate.showTerminalOutput(lines);
    }

    @Override
    public void showTerminalOutputLines(List<TextLine> lines) {
        terminalDelegate.showTerminalOutputLines(lines);
    }

    @Override
    public void showOnCustomerDisplay(MainTextRequest mainTextRequest, DisplayTextRequest subTextRequest) {
        terminalDelegate.showOnCustomerDisplay(mainTextRequest, subTextRequest);
    }

    @Override
    public void showOnCustomerDisplay(List<TextLine> customerDisplayTextLines) {
        terminalDelegate.showOnCustomerDisplay(customerDisplayTextLines);
    }

    @Override
    public void askCashierInput(CashierInput cashierInput, InputCallback inputCallback) {
        terminalDelegate.askCashierInput(cashierInput, inputCallback);
    }

    @Override
    public void showTerminalOutputMenu(MenuInputCallback callback, Menu menu) {
        terminalDelegate.showTerminalOutputMenu(callback, menu);
    }

    @Override
    public void stopMenu() {
        terminalDelegate.stopMenu();
    }

    @Override
    public void cardUID(String cardUID) {
        terminalDelegate.cardUID(cardUID);
    }

    @Override
    public void playAudioOutput(AudioOutput audioOutput) {
        terminalDelegate.playAudioOutput(audioOutput);
    }
}

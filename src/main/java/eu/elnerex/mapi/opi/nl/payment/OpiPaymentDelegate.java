package eu.elnerex.mapi.opi.nl.payment;

import eu.elnerex.mapi.core.Callback;
import eu.elnerex.mapi.core.InputCallback;
import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.Menu;
import eu.elnerex.mapi.core.MenuInputCallback;
import eu.elnerex.mapi.core.api.response.delegate.PaymentDelegate;
import eu.elnerex.mapi.core.api.response.result.Error;
import eu.elnerex.mapi.core.payment.AudioOutput;
import eu.elnerex.mapi.core.payment.CashierInput;
import eu.elnerex.mapi.core.payment.DisplayTextRequest;
import eu.elnerex.mapi.core.payment.EReceiptRequest;
import eu.elnerex.mapi.core.payment.MainTextRequest;
import eu.elnerex.mapi.core.payment.PaymentReceipt;
import eu.elnerex.mapi.core.payment.PaymentResult;
import eu.elnerex.mapi.core.payment.TextLine;
import eu.elnerex.mapi.core.requests.ResultState;
import eu.elnerex.mapi.opi.nl.domain.Delegate;
import eu.elnerex.mapi.opi.nl.domain.Result;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

/**
 * Hands what a payment state machine reports to the POS's payment delegate. A successful result
 * arrives as onPaymentSuccess; any other as onError, with the PaymentResult attached. Once the POS
 * answers a signature request, the flow goes on on the executor.
 */
public class OpiPaymentDelegate implements Delegate {

    private final PaymentDelegate paymentDelegate;
    private final ExecutorService executorService;

    public OpiPaymentDelegate(PaymentDelegate paymentDelegate, ExecutorService executorService) {
        this.paymentDelegate = paymentDelegate;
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
            executorService.execute(() -> paymentDelegate.onPaymentSuccess(PaymentResult.success(response)));
        } else {
            executorService.execute(() -> paymentDelegate.onError(new Error(result.error() != null ? result.error() : MAPIError.PAYMENT_ERROR, PaymentResult.failure(response))));
        }
    }

    @Override
    public void onError(Error error) {
        paymentDelegate.onError(error);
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
        paymentDelegate.askCustomerSignature(() -> executorService.execute(callback::proceed));
    }

    @Override
    public void eReceipt(EReceiptRequest eReceiptRequest) {
        paymentDelegate.eReceipt(eReceiptRequest);
    }

    @Override
    public void storeEJournal(String eJournal) {
        paymentDelegate.storeEJournal(eJournal);
    }

    @Override
    public void printJournalReceipt(PaymentReceipt paymentReceipt) {
        paymentDelegate.printJournalReceipt(paymentReceipt);
    }

    @Override
    public void printMerchantReceiptAndSignature(PaymentReceipt paymentReceipt) {
        paymentDelegate.printMerchantReceiptAndSignature(paymentReceipt);
    }

    @Override
    public void printCustomerReceiptAndSignature(PaymentReceipt paymentReceipt) {
        paymentDelegate.printCustomerReceiptAndSignature(paymentReceipt);
    }

    @Override
    public void printDccOffer(PaymentReceipt paymentReceipt) {
        paymentDelegate.printDccOffer(paymentReceipt);
    }

    /** The POS delegate has no delivery step, so delivery always counts as done. */
    @Override
    public void onDeliverGoodsOrServices(Consumer<Boolean> deliveryCallback) {
        deliveryCallback.accept(true);
    }

    @Override
    public void showTerminalOutput(List<String> lines) {
        paymentDelegate.showTerminalOutput(lines);
    }

    @Override
    public void showTerminalOutputLines(List<TextLine> lines) {
        paymentDelegate.showTerminalOutputLines(lines);
    }

    @Override
    public void showOnCustomerDisplay(MainTextRequest mainTextRequest, DisplayTextRequest subTextRequest) {
        paymentDelegate.showOnCustomerDisplay(mainTextRequest, subTextRequest);
    }

    @Override
    public void showOnCustomerDisplay(List<TextLine> customerDisplayTextLines) {
        paymentDelegate.showOnCustomerDisplay(customerDisplayTextLines);
    }

    @Override
    public void askCashierInput(CashierInput cashierInput, InputCallback inputCallback) {
        paymentDelegate.askCashierInput(cashierInput, inputCallback);
    }

    @Override
    public void showTerminalOutputMenu(MenuInputCallback callback, Menu menu) {
        paymentDelegate.showTerminalOutputMenu(callback, menu);
    }

    @Override
    public void stopMenu() {
        paymentDelegate.stopMenu();
    }

    @Override
    public void cardUID(String cardUID) {
        paymentDelegate.cardUID(cardUID);
    }

    @Override
    public void playAudioOutput(AudioOutput audioOutput) {
        paymentDelegate.playAudioOutput(audioOutput);
    }
}

/*
 * Base for the NL delegates that wrap a POS delegate. It passes errors, display output, cashier
 * input, menus, card UID and audio straight to the POS delegate on the calling thread.
 * Identification, merchant signature and delivery are answered at once on the calling thread. A
 * customer-signature answer from the POS resumes the flow by running the callback on the executor.
 * Subclasses add result and receipt handling on top of this.
 */
package eu.elnerex.mapi.opi.nl.payment;

import eu.elnerex.mapi.core.Callback;
import eu.elnerex.mapi.core.InputCallback;
import eu.elnerex.mapi.core.Menu;
import eu.elnerex.mapi.core.MenuInputCallback;
import eu.elnerex.mapi.core.api.response.result.Error;
import eu.elnerex.mapi.core.payment.AudioOutput;
import eu.elnerex.mapi.core.payment.CashierInput;
import eu.elnerex.mapi.core.payment.DisplayTextRequest;
import eu.elnerex.mapi.core.payment.ErrorDelegate;
import eu.elnerex.mapi.core.payment.MainTextRequest;
import eu.elnerex.mapi.core.payment.SignatureDelegate;
import eu.elnerex.mapi.core.payment.TerminalOutputDelegate;
import eu.elnerex.mapi.core.payment.TextLine;
import eu.elnerex.mapi.opi.nl.domain.Delegate;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

/**
 * What the two NL delegate adapters share: errors, output and input go to the POS's delegate as
 * they are, and once the POS answers a signature request the flow goes on on the executor. The POS
 * delegates have no identification, merchant signature or delivery step, so those count as done.
 */
abstract class ForwardingDelegate<T extends ErrorDelegate & TerminalOutputDelegate & SignatureDelegate> implements Delegate {

    /**
     * The POS's delegate; the bound on T guarantees it can take errors, output and signature
     * requests.
     */
    protected final T delegate;
    /**
     * Runs the resumed flow after a customer signature; subclasses also deliver results through
     * it.
     */
    protected final ExecutorService executorService;

    ForwardingDelegate(T delegate, ExecutorService executorService) {
        this.delegate = delegate;
        this.executorService = executorService;
    }

    @Override
    public void onError(Error error) {
        delegate.onError(error);
    }

    @Override
    public void askCustomerIdentification(Callback callback) {
        // Proceeds on the calling thread, before this method returns.
        callback.proceed();
    }

    @Override
    public void askMerchantSignature(Callback callback) {
        callback.proceed();
    }

    @Override
    public void askCustomerSignature(Callback callback) {
        // The POS's answer does not continue the flow on the POS's own thread; the callback is
        // queued on the executor, and the flow resumes there.
        delegate.askCustomerSignature(() -> executorService.execute(callback::proceed));
    }

    @Override
    public void onDeliverGoodsOrServices(Consumer<Boolean> deliveryCallback) {
        // Always reports the goods or services as delivered.
        deliveryCallback.accept(true);
    }

    @Override
    public void showTerminalOutput(List<String> lines) {
        // All output and input methods from here on pass through unchanged and add no thread
        // switch.
        delegate.showTerminalOutput(lines);
    }

    @Override
    public void showTerminalOutputLines(List<TextLine> lines) {
        delegate.showTerminalOutputLines(lines);
    }

    @Override
    public void showOnCustomerDisplay(MainTextRequest mainTextRequest, DisplayTextRequest subTextRequest) {
        delegate.showOnCustomerDisplay(mainTextRequest, subTextRequest);
    }

    @Override
    public void showOnCustomerDisplay(List<TextLine> customerDisplayTextLines) {
        delegate.showOnCustomerDisplay(customerDisplayTextLines);
    }

    @Override
    public void askCashierInput(CashierInput cashierInput, InputCallback inputCallback) {
        delegate.askCashierInput(cashierInput, inputCallback);
    }

    @Override
    public void showTerminalOutputMenu(MenuInputCallback callback, Menu menu) {
        delegate.showTerminalOutputMenu(callback, menu);
    }

    @Override
    public void stopMenu() {
        delegate.stopMenu();
    }

    @Override
    public void cardUID(String cardUID) {
        delegate.cardUID(cardUID);
    }

    @Override
    public void playAudioOutput(AudioOutput audioOutput) {
        delegate.playAudioOutput(audioOutput);
    }
}

package eu.elnerex.mapi.opi.de.payment;

import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.api.response.result.Error;
import eu.elnerex.mapi.core.payment.PaymentAdministrationResult;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.opi.de.payment.administration.PaymentAdministrationService;
import eu.elnerex.mapi.opi.terminalDiscovery.AbstractTerminalDiscoveryService;

/**
 * Discovers OPI DE terminals: each one that accepts a connection is asked for its status through
 * the DE status flow, and counts as found when it answers.
 */
public class OpiDeTerminalDiscoveryService extends AbstractTerminalDiscoveryService {

    private static final int PORT = 4100;
    private static final int COMPATIBILITY_PORT = 4102;

    @Override
    public int getPort() {
        return PORT;
    }

    @Override
    public int getCompatibilityPort() {
        return COMPATIBILITY_PORT;
    }

    @Override
    public ExternalTerminal.TerminalType getTerminalType() {
        return ExternalTerminal.TerminalType.OPI_DE;
    }

    @Override
    public void terminalStatus(ExternalTerminal terminal) {
        PaymentAdministrationService.instance().getStatus(terminal, new TerminalDelegate() {
            @Override
            public void onPaymentAdministrationSuccess(PaymentAdministrationResult<?> result) {
                // Found terminals are added in the same step that announces them.
                synchronized (OpiDeTerminalDiscoveryService.this) {
                    successTerminals.add(terminal);
                    sendSuccess(terminal);
                }
            }

            @Override
            public void onError(Error error) {
                sendError(terminal);
            }
        });
    }
}

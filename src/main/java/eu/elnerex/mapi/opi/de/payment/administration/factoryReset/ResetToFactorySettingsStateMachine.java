package eu.elnerex.mapi.opi.de.payment.administration.factoryReset;

import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.util.XmlSerializer;
import eu.elnerex.mapi.opi.core.OpiService;

/**
 * The factory reset under the name that replaces the deprecated one.
 */
public class ResetToFactorySettingsStateMachine extends FactoryResetStateMachine {

    public ResetToFactorySettingsStateMachine(XmlSerializer serializer, OpiService opiService, ExternalTerminal terminal) {
        super(serializer, opiService, terminal);
    }
}

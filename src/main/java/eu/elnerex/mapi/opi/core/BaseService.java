package eu.elnerex.mapi.opi.core;

import eu.elnerex.mapi.core.util.XmlSerializer;
import eu.elnerex.mapi.opi.core.terminal.client.SocketFactory;
import eu.elnerex.mapi.opi.core.terminal.client.TerminalClientFactory;

/**
 * Base of the OPI DE services: the serializer and factories their flows share, and the named
 * threads the flows run on.
 */
public abstract class BaseService {

    protected final XmlSerializer serializer;
    protected final SocketFactory socketFactory;
    protected final TerminalClientFactory terminalClientFactory;

    protected BaseService(XmlSerializer serializer) {
        this(serializer, new SocketFactory(), new TerminalClientFactory());
    }

    protected BaseService(XmlSerializer serializer, SocketFactory socketFactory, TerminalClientFactory terminalClientFactory) {
        this.serializer = serializer;
        this.socketFactory = socketFactory;
        this.terminalClientFactory = terminalClientFactory;
    }

    /** Runs the flow on a thread of its own, named after the label. */
    protected void run(Runnable flow, String label) {
        Thread thread = new Thread(flow, "[Thread: " + label + "]");
        thread.start();
    }
}

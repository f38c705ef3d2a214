package eu.elnerex.mapi.core.virtual_socket;

/**
 * A two-way channel to the terminal: write sends a framed message, and each message that arrives
 * is handed to the callbacks registered through newMessage.
 */
public interface OpiCommunicationDelegate {

    interface MessageCallback {
        void message(byte[] message);
    }

    void write(byte[] message);

    void newMessage(MessageCallback messageCallback);
}

package eu.elnerex.mapi.core.terminal;

import eu.elnerex.mapi.core.api.PasswordLevel;
import eu.elnerex.mapi.core.payment.Payment;
import eu.elnerex.mapi.core.virtual_socket.OpiCommunicationDelegate;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A payment terminal as the POS knows it: where it is, which OPI dialect it speaks and the
 * settings sent with every request.
 */
@Builder
@Getter
@ToString
@Accessors(fluent = true)
public class ExternalTerminal {

    public enum TerminalType {
        ATTENDED_OPI_NL,
        UNATTENDED_OPI_NL,
        OPI_NL,
        ATTENDED_OPI_DE,
        UNATTENDED_OPI_DE,
        OPI_DE,
        ATTENDED_OPI_CH,
        OPI_CH
    }

    /** Whether the terminal is reached through the compatibility (device request) port too. */
    public enum Mode {
        COMPATIBLE,
        INCOMPATIBLE
    }

    public enum SocketMode {
        DUAL_SOCKET,
        SINGLE_SOCKET
    }

    private TerminalType terminalType;
    @Builder.Default private TerminalAccessedBy terminalAccessedBy = TerminalAccessedBy.LOCAL;
    /** Set for cloud-connected terminals; the library then talks to the terminal through it. */
    private OpiCommunicationDelegate communicationDelegate;
    private String workstationId;
    private LanguageCode languageCode;
    private Integer shiftNumber;
    private String ipAddress;
    private int port;
    private int compatibilityPort;
    private Mode mode;
    private SocketMode socketMode;
    private boolean cutPreviousConnection;
    private String customerEmailAddress;
    private String merchantEmailAddress;
    private EaaMode eaaMode;
    private Boolean partialApprovalAllowed;
    private PasswordLevel passwordLevel;
    private Payment.ReceiptMode receiptMode;
    private Boolean requestToken;
    private List<TerminalDisplayText> terminalDisplayText;
}

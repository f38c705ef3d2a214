package eu.elnerex.mapi.opi.nl.state_machines;

import eu.elnerex.mapi.core.api.response.delegate.TokenDelegate;
import eu.elnerex.mapi.core.payment.Payment;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.terminal.LanguageCode;
import eu.elnerex.mapi.opi.core.shared_transfer_objects.PrivateData;
import eu.elnerex.mapi.opi.nl.domain.Delegate;
import eu.elnerex.mapi.opi.nl.transfer_objects.AbstractResponse;
import eu.elnerex.mapi.opi.nl.transfer_objects.BarcodeBitmap;
import eu.elnerex.mapi.opi.nl.transfer_objects.DeviceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.DeviceResponse;
import eu.elnerex.mapi.opi.nl.transfer_objects.LogoBitmap;
import eu.elnerex.mapi.opi.nl.transfer_objects.PosData;
import eu.elnerex.mapi.opi.nl.transfer_objects.TextLine;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * What one OPI NL flow knows: its request, the delegates, the terminal's last message and the
 * receipts gathered until the result is returned. posData and privateData are the same objects on
 * every call, so a request can be filled in several steps.
 */
@Getter
@Setter
@Accessors(fluent = true)
public class OpiNlStateMachineContext<R extends AbstractResponse> {
    private String workstationId;
    private ExternalTerminal terminal;
    private LanguageCode languageCode;
    private Payment payment;
    private Delegate delegate;
    private TokenDelegate tokenServiceDelegate;
    private String requestId;
    private byte[] newTerminalMessage;
    private String newTerminalMessageText;
    private DeviceRequest deviceRequest;
    private DeviceResponse deviceResponse;
    private R serviceResponse;
    private final PosData posData = new PosData();
    private final PrivateData.PrivateDataBuilder privateData = PrivateData.builder();
    private List<TextLine> customerReceipt;
    private List<TextLine> merchantReceipt;
    private List<TextLine> journalReceipt;
    private List<TextLine> dccOffer;
    private String eJournal;
    private boolean printCustomerReceipt;
    private LogoBitmap logoBitmap;
    private BarcodeBitmap barcodeBitmap;
}

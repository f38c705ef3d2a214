/*
 * Built only through the Lombok builder, since no public constructor is declared; any field the
 * builder does not set stays null, and the getters are fluent.
 */
package eu.elnerex.mapi.core.api.response.result;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * What a terminal reports about its hardware, readers, configuration and state.
 */
@Builder
@Getter
@ToString
@Accessors(fluent = true)
public class TerminalConfiguration {
    private String hardware;
    private String serialNumber;
    /**
     * The three reader fields share the ReaderStatus enum, one each for chip, magnetic stripe and
     * contactless.
     */
    private ReaderStatus iccReaderStatus;
    private ReaderStatus magstripeReaderStatus;
    private ReaderStatus ctlsReaderStatus;
    private String configurationName;
    private String configurationVersion;
    private TerminalState terminalState;
    private TerminalAction terminalAction;
    private PrinterStatusType localPrinterStatus;
    private FullReport fullReport;
}

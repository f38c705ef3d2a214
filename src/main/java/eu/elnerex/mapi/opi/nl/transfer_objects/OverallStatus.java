/*
 * Reports a terminal's overall status: identification, configuration name and version, terminal
 * state and sub-state, reader module statuses, local printer status and an optional full report.
 * Fields are filled either by an XML binder or by the nested Builder, which writes straight into a
 * single instance. Lombok generates fluent getters except for the two states, which are converted
 * from raw text on read.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import eu.elnerex.mapi.core.api.response.result.FullReport;
import eu.elnerex.mapi.core.api.response.result.TerminalAction;
import eu.elnerex.mapi.core.api.response.result.TerminalState;

import hidden.jakarta.xml.bind.annotation.XmlElement;
import hidden.jakarta.xml.bind.annotation.XmlList;
import hidden.org.simpleframework.xml.Element;
import hidden.org.simpleframework.xml.ElementList;

import java.util.Arrays;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * The overall status of the terminal.
 */
@Getter
@Accessors(fluent = true)
@NoArgsConstructor
public class OverallStatus {

    @Element(name = "Identification", required = false)
    @XmlElement
    private Identification identification;

    /**
     * Name of the configuration profile in the terminal.
     */
    @Element(name = "ConfigurationName", required = false)
    @XmlElement
    private String configurationName;

    @Element(name = "ConfigurationVersion", required = false)
    @XmlElement
    private String configurationVersion;

    /**
     * Current terminal state.
     */
    @Element(name = "TerminalStatus", required = false)
    @XmlElement
    private String terminalState;

    /**
     * Possible sub status of the terminal
     */
    @Element(name = "TerminalSubStatus",required = false)
    @XmlElement
    private String terminalAction;

    /**
     * List of the reader modules and their status.
     */
    @ElementList(inline = true, required = false, name = "ReaderStatus")
    @XmlList
    @XmlElement
    private List<ReaderStatus> readerStatusList;

    /**
     * Current local printer status.
     */
    @Element(name = "LocalPrinterStatus", required = false)
    @XmlElement
    private String localPrinterStatus;

    @Element(name = "FullReport", required = false)
    @XmlElement
    private FullReport fullReport;

    /**
     * Converts the stored TerminalStatus text on each call through TerminalState.findByValue and
     * returns that result as is; this explicit method takes the place of the Lombok getter for the
     * field.
     */
    public TerminalState terminalState() {
        return TerminalState.findByValue(terminalState);
    }

    /**
     * Applies the same conversion to the TerminalSubStatus text through
     * TerminalAction.findByValue.
     */
    public TerminalAction terminalAction() {
        return TerminalAction.findByValue(terminalAction);
    }

    /**
     * Each Builder fills exactly one instance: setters write into it directly and build hands it
     * over, after which the builder cannot be used again.
     */
    public static class Builder {

        /**
         * Set to null by build, so any setter or a second build call afterwards throws
         * NullPointerException.
         */
        private OverallStatus underConstruction = new OverallStatus();

        public Builder identification(Identification identification) {
            underConstruction.identification = identification;
            return this;
        }

        public Builder configurationName(String configurationName) {
            underConstruction.configurationName = configurationName;
            return this;
        }

        public Builder configurationVersion(String configurationVersion) {
            underConstruction.configurationVersion = configurationVersion;
            return this;
        }

        public Builder localPrinterStatus(String localPrinterStatus) {
            underConstruction.localPrinterStatus = localPrinterStatus;
            return this;
        }

        public Builder terminalState(String terminalState) {
            underConstruction.terminalState = terminalState;
            return this;
        }

        public Builder terminalAction(String terminalAction) {
            underConstruction.terminalAction = terminalAction;
            return this;
        }

        /**
         * Arrays.asList wraps the varargs array in a fixed-size list, so adding to or removing
         * from readerStatusList later throws UnsupportedOperationException; a call with no
         * arguments gives an empty list, not null.
         */
        public Builder readerStatusList(ReaderStatus... readerStatusList) {
            underConstruction.readerStatusList = Arrays.asList(readerStatusList);
            return this;
        }

        public Builder fullReport(FullReport fullReport) {
            underConstruction.fullReport = fullReport;
            return this;
        }

        /**
         * Clears the reference before returning, so the built object cannot be changed through
         * this builder afterwards.
         */
        public OverallStatus build() {
            OverallStatus value = underConstruction;
            underConstruction = null;
            return value;
        }
    }
}

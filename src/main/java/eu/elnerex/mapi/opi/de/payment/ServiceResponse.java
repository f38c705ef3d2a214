/*
 * Maps a terminal's XML service reply onto fields with Simple XML annotations, then exposes them
 * through the PaymentResultConvertible accessors. Most accessors scan the PrivateData entries in
 * document order and return the first entry that carries the wanted value. When no entry has it
 * they fall back to an empty list, FALSE, UNKNOWN or null, depending on the accessor. Other
 * accessors rebuild core result types from nested elements: Reconciliation totals become
 * Money-based card circuit totals, and OverallStatus becomes a TerminalConfiguration. The flat
 * version attributes become an ElmeVersionInfo only when the inherited request type is
 * ELME_VERSION_INFO.
 */
package eu.elnerex.mapi.opi.de.payment;

import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.api.PasswordCheck;
import eu.elnerex.mapi.core.api.PasswordLevel;
import eu.elnerex.mapi.core.api.response.result.ConfigData;
import eu.elnerex.mapi.core.api.response.result.ElmeVersionInfo;
import eu.elnerex.mapi.core.api.response.result.PrinterStatusType;
import eu.elnerex.mapi.core.api.response.result.ReconciliationCardCircuitTotal;
import eu.elnerex.mapi.core.api.response.result.ReconciliationResponse;
import eu.elnerex.mapi.core.api.response.result.TerminalConfiguration;
import eu.elnerex.mapi.core.api.response.result.TerminalState;
import eu.elnerex.mapi.core.api.response.result.privateData.DefaultPrivateData;
import eu.elnerex.mapi.core.payment.CardCircuit;
import eu.elnerex.mapi.core.payment.CardCircuits;
import eu.elnerex.mapi.core.payment.Money;
import eu.elnerex.mapi.core.payment.OriginalHeader;
import eu.elnerex.mapi.core.payment.PaymentResultConvertible;
import eu.elnerex.mapi.opi.nl.transfer_objects.OverallStatus;
import eu.elnerex.mapi.opi.nl.transfer_objects.ReaderStatus;

import hidden.jakarta.xml.bind.annotation.XmlElement;
import hidden.org.apache.commons.lang3.ObjectUtils;
import hidden.org.simpleframework.xml.Attribute;
import hidden.org.simpleframework.xml.Element;
import hidden.org.simpleframework.xml.ElementList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.stream.Collectors;

public class ServiceResponse extends Response implements PaymentResultConvertible {

    /**
     * Starts as an empty list, so the scanning accessors below run zero iterations and reach their
     * fallback when no entry has been added.
     */
    @ElementList(inline = true, entry = "PrivateData", type = DefaultPrivateData.class, required = false)
    private List<DefaultPrivateData> privateData = new ArrayList<>();

    @Attribute(name = "ElmeErrorCode", required = false)
    private String elmeErrorCode;

    @Attribute(name = "ElmeErrorText", required = false)
    private String elmeErrorText;

    @Element(name = "Terminal", required = false)
    private Terminal terminal;

    @Element(name = "Reconciliation", required = false)
    private Reconciliation reconciliation;

    @Element(name = "Authorisation", required = false)
    private Authorisation authorisation;

    @Attribute(name = "TerminalState", required = false)
    private String terminalState;

    @Attribute(name = "RamSize", required = false)
    private Integer ramSize;

    @Attribute(name = "CardReadingState", required = false)
    private String cardReadingState;

    /**
     * A primitive boolean, so a missing attribute reads as false and cannot be told apart from an
     * explicit false; the same holds for unauthorizedOfflineTransactions.
     */
    @Attribute(name = "HasMonetaryTransactions", required = false)
    private boolean hasMonetaryTransactions;

    @Attribute(name = "HostVersion", required = false)
    private String hostVersion;

    @Attribute(name = "KeyGenerationNumber", required = false)
    private Integer keyGenerationNumber;

    @Attribute(name = "KeyVersionNumber", required = false)
    private Integer keyVersionNumber;

    @Attribute(name = "PCIVersion", required = false)
    private Integer pCIVersion;

    @Attribute(name = "ProductTableVersion", required = false)
    private String productTableVersion;

    @Attribute(name = "SerialNumber", required = false)
    private String serialNumber;

    @Attribute(name = "SkState", required = false)
    private String skState;

    @Attribute(name = "TerminalLocks", required = false)
    private Integer terminalLocks;

    @Attribute(name = "TerminalSecurityState", required = false)
    private String terminalSecurityState;

    @Attribute(name = "TraceNumber", required = false)
    private Integer traceNumber;

    @Attribute(name = "UnauthorizedOfflineTransactions", required = false)
    private boolean unauthorizedOfflineTransactions;

    @Attribute(name = "UnauthorizedOfflineTransactionCount", required = false)
    private Integer unauthorizedOfflineTransactionCount;

    @Attribute(name = "Version", required = false)
    private String version;
    /**
     * Carries both a JAXB and a Simple XML annotation; the Simple one binds it to the
     * OverallStatus element that terminalConfiguration reads.
     */
    @XmlElement
    @Element(name = "OverallStatus", required = false)
    private OverallStatus overallStatus;

    @Override
    public OriginalHeader originalHeader() {
        return this.originalHeader;
    }

    @Override
    public TerminalState terminalState() {
        return TerminalState.findByValue(terminalState);
    }

    @Override
    public String cardReadingState() {
        return cardReadingState;
    }

    @Override
    public String elmeErrorText() {
        return this.elmeErrorText;
    }

    @Override
    public String elmeErrorCode() {
        return this.elmeErrorCode;
    }

    /**
     * errorCode and errorText return the same values as elmeErrorCode and elmeErrorText.
     */
    @Override
    public String errorCode() {
        return this.elmeErrorCode;
    }

    @Override
    public String errorText() {
        return this.elmeErrorText;
    }

    @Override
    public List<String> oamServerApplications() {
        // The first entry with a non-null list wins, and later entries are ignored: for entries A
        // (none), B ([x]) and C ([y]) the result is [x].
        for (DefaultPrivateData entry : this.privateData) {
            if (entry.oamServerApplications() != null) {
                return entry.oamServerApplications();
            }
        }
        return Collections.emptyList();
    }

    @Override
    public List<DefaultPrivateData> privateDataResponse() {
        return this.privateData;
    }

    @Override
    public List<CardCircuits> cardCircuits() {
        // Uses only the first entry that has a card circuit collection, converts each circuit with
        // CardCircuit.from, and wraps each one in its own CardCircuits holder, so the new list has
        // one holder per circuit.
        for (DefaultPrivateData entry : this.privateData) {
            if (entry.cardCircuitCollection() != null) {
                return entry.cardCircuitCollection()
                        .cardCircuits
                        .stream()
                        .map(cardCircuit -> CardCircuits.builder()
                                .cardCircuit(CardCircuit.from(cardCircuit))
                                .build())
                        .collect(Collectors.toList());
            }
        }
        return Collections.emptyList();
    }

    @Override
    public List<RequestType> requestTypes() {
        for (DefaultPrivateData entry : this.privateData) {
            if (entry.requestTypes() != null) {
                return entry.requestTypes().requestTypes;
            }
        }
        return Collections.emptyList();
    }

    @Override
    public Boolean cashbackPossible() {
        for (DefaultPrivateData entry : this.privateData) {
            // ObjectUtils.isNotEmpty on a Boolean is just a null check, so an explicit FALSE in an
            // earlier entry still ends the scan and is returned.
            if (ObjectUtils.isNotEmpty(entry.cashbackPossible())) {
                return entry.cashbackPossible();
            }
        }
        return Boolean.FALSE;
    }

    @Override
    public String terminalId() {
        // For an object that is not a string, collection, array or map, isNotEmpty reduces to a
        // null check on the Terminal element.
        if (ObjectUtils.isNotEmpty(this.terminal)) {
            return this.terminal.terminalID();
        }
        return null;
    }

    @Override
    public ConfigData configData() {
        for (DefaultPrivateData entry : this.privateData) {
            // Picks the entry by its type string rather than by whether configData is set. The
            // match is case-sensitive, and the matched entry's configData is returned even if it
            // is null.
            if(entry.type() != null && entry.type().equals("GetConfigData")) {
                return entry.configData();
            }
        }
        return null;
    }

    @Override
    public ReconciliationResponse reconciliation() {
        // The result stays null when there is no Reconciliation element; otherwise a response is
        // built, even if it holds no totals.
        ReconciliationResponse reconciliationResponse = null;
        List<ReconciliationCardCircuitTotal> cardCircuitTotals = new ArrayList<>();
        if (reconciliation != null) {
            for(TotalAmount totalAmount : reconciliation.totalAmount()) {
                // The currency attribute must be an ISO 4217 code: Currency.getInstance throws
                // IllegalArgumentException for an unknown code and NullPointerException for a
                // missing one. For example, amount 12.50 with "EUR" and NumberPayments 3 yields
                // Money(12.50, EUR) and a count of 3.
                Money money = new Money(totalAmount.amount(), Currency.getInstance(totalAmount.currency()));

                cardCircuitTotals.add(
                    new ReconciliationCardCircuitTotal(
                        money,
                        totalAmount.cardCircuit(),
                        totalAmount.paymentType(),
                        totalAmount.numberPayments()
                    )
                );
            }
            reconciliationResponse = new ReconciliationResponse(cardCircuitTotals);
        }
        return reconciliationResponse;
    }

    @Override
    public PasswordLevel passwordLevel() {
        // The first entry with a password level is mapped through findByValue, and UNKNOWN is the
        // result only when no entry has one; passwordCheck follows the same rule.
        for(DefaultPrivateData entry: this.privateData) {
            if(entry.passwordLevel() != null) {
                return PasswordLevel.findByValue(entry.passwordLevel());
            }
        }
        return PasswordLevel.UNKNOWN;
    }

    @Override
    public PasswordCheck passwordCheck() {
        for(DefaultPrivateData entry: this.privateData) {
            if(entry.passwordCheck() != null) {
                return PasswordCheck.findByValue(entry.passwordCheck());
            }
        }
        return PasswordCheck.UNKNOWN;
    }

    @Override
    public ElmeVersionInfo elmeVersionInfo() {
        // Calling equals on the constant keeps a null request type safe. The version attributes
        // are ignored for any other request type, even when the reply carries them.
        if (RequestType.ELME_VERSION_INFO.equals(super.requestType)) {
            return ElmeVersionInfo.builder()
                .hasMonetaryTransactions(this.hasMonetaryTransactions)
                .hostVersion(this.hostVersion)
                .keyGenerationNumber(this.keyGenerationNumber)
                .keyVersionNumber(this.keyVersionNumber)
                .pCIVersion(this.pCIVersion)
                .productTableVersion(this.productTableVersion)
                .ramSize(this.ramSize)
                .serialNumber(this.serialNumber)
                .skState(this.skState)
                .terminalLocks(this.terminalLocks)
                .terminalSecurityState(this.terminalSecurityState)
                .traceNumber(this.traceNumber)
                .unauthorizedOfflineTransactions(this.unauthorizedOfflineTransactions)
                .unauthorizedOfflineTransactionCount(this.unauthorizedOfflineTransactionCount)
                .version(this.version)
                .build();
        }
        return null;
    }

    @Override
    public String serialNumber() {
        // Unlike elmeVersionInfo, this returns the SerialNumber attribute whatever the request
        // type.
        return this.serialNumber;
    }

    @Override
    public Boolean merchantReferenceNumber() {
        for (DefaultPrivateData entry : this.privateData) {
            // Same first-non-null rule as cashbackPossible, but the fallback is null rather than
            // FALSE.
            if (ObjectUtils.isNotEmpty(entry.merchantReferenceNumber())) {
                return entry.merchantReferenceNumber();
            }
        }
        return null;
    }

    @Override
    public Boolean regularCustomer() {
        // A stream form of the same first-non-null scan, returning null when no entry carries the
        // flag.
        return this.privateData
            .stream()
            .filter(entry -> entry.regularCustomer() != null)
            .findFirst()
            .map(DefaultPrivateData::regularCustomer)
            .orElse(null);
    }

    @Override
    public String timestamp() {
        // The timestamp comes only from the Authorisation element, never from PrivateData.
        if (ObjectUtils.isNotEmpty(this.authorisation)) {
            return this.authorisation.timestamp();
        }
        return null;
    }

    public List<String> customerReceipt() {
        for (DefaultPrivateData entry : this.privateData) {
            // For a list, isNotEmpty skips both null and empty receipts, so an entry with an empty
            // receipt list is passed over. The fallback is null rather than an empty list.
            if (ObjectUtils.isNotEmpty(entry.customerReceipt())) {
                return entry.customerReceipt();
            }
        }
        return null;
    }

    @Override
    public List<String> accounts() {
        for (DefaultPrivateData entry : this.privateData) {
            // Unlike the receipt accessors, this only checks for null, so an empty list in an
            // earlier entry is returned as is.
            if (entry.accounts() != null) {
                return entry.accounts();
            }
        }
        return Collections.emptyList();
    }

    public List<String> merchantReceipt() {
        for (DefaultPrivateData entry : this.privateData) {
            // Follows the same skip-empty rule and null fallback as customerReceipt.
            if (ObjectUtils.isNotEmpty(entry.merchantReceipt())) {
                return entry.merchantReceipt();
            }
        }
        return null;
    }

    @Override
    public TerminalConfiguration terminalConfiguration() {
        // Without an OverallStatus element there is no configuration at all, not an empty one.
        if (overallStatus == null) {
            return null;
        }

        TerminalConfiguration.TerminalConfigurationBuilder terminalConfigurationBuilder = TerminalConfiguration.builder();

        // Hardware and serial number are set only when OverallStatus has an Identification part;
        // otherwise they are left unset on the builder.
        if(overallStatus.identification() != null) {
            terminalConfigurationBuilder
                .hardware(overallStatus.identification().hardware())
                .serialNumber(overallStatus.identification().serialNumber());
        }

        if (ObjectUtils.isNotEmpty(overallStatus.readerStatusList())) {
            for (ReaderStatus readerStatus : overallStatus.readerStatusList()) {
                // Reader names are lowercased before matching, so "ICC" and "Icc" both hit the icc
                // case. Names other than icc, magstripe and ctls fall through the switch without
                // effect.
                switch (readerStatus.getReader().toLowerCase()) {
                    case "icc":
                        terminalConfigurationBuilder.iccReaderStatus(eu.elnerex.mapi.core.api.response.result.ReaderStatus.findByValue(readerStatus.getValue()));
                    break;
                    case "magstripe":
                        terminalConfigurationBuilder.magstripeReaderStatus(eu.elnerex.mapi.core.api.response.result.ReaderStatus.findByValue(readerStatus.getValue()));
                    break;
                    case "ctls":
                        terminalConfigurationBuilder.ctlsReaderStatus(eu.elnerex.mapi.core.api.response.result.ReaderStatus.findByValue(readerStatus.getValue()));
                    break;
                }
            }
        }

        // Configuration name, version, terminal state and action are copied from OverallStatus
        // unchanged. Only the printer status goes through a lookup, whose result is unwrapped with
        // get().
        return terminalConfigurationBuilder
            .configurationName(overallStatus.configurationName())
            .configurationVersion(overallStatus.configurationVersion())
            .terminalState(overallStatus.terminalState())
            .terminalAction(overallStatus.terminalAction())
            .localPrinterStatus(
                PrinterStatusType.findByValue(overallStatus.localPrinterStatus()).get()
            )
            .build();
    }
}

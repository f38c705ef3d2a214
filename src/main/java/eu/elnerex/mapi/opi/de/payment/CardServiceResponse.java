/*
 * Maps the terminal's CardServiceResponse XML and exposes it as a PaymentResultConvertible by
 * reaching into the optional Terminal, Tender and PrivateData elements. Each getter returns null
 * when an element on its path is missing, so a sparse response yields nulls rather than
 * exceptions.
 */
package eu.elnerex.mapi.opi.de.payment;

import eu.elnerex.mapi.core.api.response.result.privateData.DefaultPrivateData;
import eu.elnerex.mapi.core.payment.OriginalHeader;
import eu.elnerex.mapi.core.payment.PaymentResultConvertible;

import hidden.org.simpleframework.xml.Element;
import hidden.org.simpleframework.xml.ElementList;
import hidden.org.simpleframework.xml.Root;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

/**
 * The terminal's answer to a card service request: the transaction's STAN, amount and
 * authorisation. Every element is optional. A repeated message also carries the original request's
 * header and result.
 */
@Root(name = "CardServiceResponse")
public class CardServiceResponse extends Response implements PaymentResultConvertible {

    /**
     * The Terminal element supplies the STAN and terminal ID.
     */
    @Element(name = "Terminal", required = false)
    private Terminal terminal;

    @Element(name = "Tender", required = false)
    private Tender tender;

    /**
     * Each inline PrivateData element becomes one entry; the list starts empty.
     */
    @ElementList(inline = true, entry = "PrivateData", type = DefaultPrivateData.class, required = false)
    private List<DefaultPrivateData> privateData = new ArrayList<>();

    @Override
    public String stan() {
        return terminal == null ? null : terminal.stan();
    }

    @Override
    public String terminalId() {
        return terminal == null ? null : terminal.terminalID();
    }

    @Override
    public BigDecimal amount() {
        // Null when either Tender or its TotalAmount is missing.
        return tender == null || tender.totalAmount() == null ? null : tender.totalAmount().amount();
    }

    @Override
    public Currency currency() {
        // The currency text goes through Currency.getInstance, so "EUR" becomes the euro while a
        // code that is not ISO 4217 throws IllegalArgumentException.
        return tender == null || tender.totalAmount() == null || tender.totalAmount().currency() == null
                ? null : Currency.getInstance(tender.totalAmount().currency());
    }

    @Override
    public String approvalCode() {
        // The approval code, timestamp, circuit and PAN all come from the Tender's Authorisation
        // through authorisation(), which gives null without a Tender.
        return authorisation() == null ? null : authorisation().approvalCode();
    }

    @Override
    public String timestamp() {
        return authorisation() == null ? null : authorisation().timestamp();
    }

    @Override
    public String cardCircuit() {
        return authorisation() == null ? null : authorisation().cardCircuit();
    }

    @Override
    public String cardPAN() {
        // The PAN handed out is the masked card number.
        return authorisation() == null ? null : authorisation().maskedCardNumber();
    }

    @Override
    public OriginalHeader originalHeader() {
        // originalHeader is not declared here; it comes from Response.
        return originalHeader;
    }

    /** The result of the repeated request, from its header. */
    @Override
    public String originalResult() {
        return originalHeader == null ? null : originalHeader.overallResult();
    }

    @Override
    public String originalRequestId() {
        return originalHeader == null ? null : originalHeader.requestId();
    }

    @Override
    public List<DefaultPrivateData> privateDataResponse() {
        return privateData;
    }

    /** The UID of a contactless card, when the terminal read one. */
    public String cardUID() {
        // The first PrivateData entry with NFC data supplies the UID; later entries are ignored,
        // and null means none had NFC data.
        return privateData.stream().filter(entry -> entry.nfcData() != null).map(entry -> entry.nfcData().UID).findFirst().orElse(null);
    }

    private Authorisation authorisation() {
        return tender == null ? null : tender.authorisation();
    }
}

/*
 * Carries card data entered by hand, serialised as a ManualEntry attribute and optional child
 * elements.
 */
package eu.elnerex.mapi.opi.de.payment;

import hidden.org.simpleframework.xml.Attribute;
import hidden.org.simpleframework.xml.Element;

import lombok.AllArgsConstructor;

/**
 * Card data entered by hand instead of read from the card.
 */
@AllArgsConstructor
public class CardValue {

    /**
     * The all-args constructor takes the fields in this order: manualEntry, cardPan, cvv2, track1,
     * track2, track3, startDate, expiryDate.
     */
    @Attribute(name = "ManualEntry", required = false)
    private Boolean manualEntry;

    @Element(name = "CardPAN", required = false)
    private String cardPan;

    @Element(name = "CVV2", required = false)
    private String cvv2;

    @Element(name = "Track1", required = false)
    private String track1;

    @Element(name = "Track2", required = false)
    private String track2;

    @Element(name = "Track3", required = false)
    private String track3;

    @Element(name = "StartDate", required = false)
    private String startDate;

    @Element(name = "ExpiryDate", required = false)
    private String expiryDate;
}

package eu.elnerex.mapi.opi.de.payment;

import hidden.org.simpleframework.xml.Element;

import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * The amount a card transaction was made for and its authorisation.
 */
@Getter
@Accessors(fluent = true)
public class Tender {

    @Element(name = "TotalAmount", required = false)
    private TotalAmount totalAmount;

    @Element(name = "Authorisation", required = false)
    private Authorisation authorisation;
}

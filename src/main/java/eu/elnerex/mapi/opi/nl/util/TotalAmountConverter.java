/*
 * Each TotalAmount element goes through read and write here instead of Simple XML's default
 * mapping, so writing and then reading gives back the same currency and amount.
 */
package eu.elnerex.mapi.opi.nl.util;

import eu.elnerex.mapi.opi.nl.transfer_objects.TotalAmount;

import hidden.org.simpleframework.xml.convert.Converter;
import hidden.org.simpleframework.xml.stream.InputNode;
import hidden.org.simpleframework.xml.stream.OutputNode;

import java.math.BigDecimal;

/**
 * Reads and writes a TotalAmount as a Currency attribute with the amount as text, keeping the
 * amount's scale.
 */
public class TotalAmountConverter implements Converter<TotalAmount> {

    @Override
    public TotalAmount read(InputNode node) throws Exception {
        InputNode currency = node.getAttribute("Currency");
        String amount = node.getValue();
        // A null attribute node or null text becomes a null field; other text is trimmed and
        // parsed, so blank or non-numeric text throws NumberFormatException.
        return new TotalAmount(currency == null ? null : currency.getValue(),
                amount == null ? null : new BigDecimal(amount.trim()));
    }

    @Override
    public void write(OutputNode node, TotalAmount totalAmount) {
        // Null fields are left out of the element, so reading that output gives null for them
        // again.
        if (totalAmount.currency() != null) {
            node.setAttribute("Currency", totalAmount.currency());
        }
        if (totalAmount.amount() != null) {
            node.setValue(totalAmount.amount().toPlainString());
        }
    }
}

/*
 * Simple XML calls read and write here for each MinimumDeliveryAmount element, so the element's
 * layout is fixed in this class.
 */
package eu.elnerex.mapi.opi.nl.util;

import eu.elnerex.mapi.opi.nl.transfer_objects.MinimumDeliveryAmount;

import hidden.org.simpleframework.xml.convert.Converter;
import hidden.org.simpleframework.xml.stream.InputNode;
import hidden.org.simpleframework.xml.stream.OutputNode;

import java.math.BigDecimal;

/**
 * Reads and writes a MinimumDeliveryAmount as a Currency attribute with the amount as text.
 */
public class MinimumDeliveryAmountConverter implements Converter<MinimumDeliveryAmount> {

    @Override
    public MinimumDeliveryAmount read(InputNode node) throws Exception {
        InputNode currency = node.getAttribute("Currency");
        String amount = node.getValue();
        // A null attribute node or null text gives a null field; text is trimmed before parsing,
        // so " 12.50 " reads as 12.50, while empty or non-numeric text throws
        // NumberFormatException.
        return new MinimumDeliveryAmount(currency == null ? null : currency.getValue(),
                amount == null ? null : new BigDecimal(amount.trim()));
    }

    @Override
    public void write(OutputNode node, MinimumDeliveryAmount minimumDeliveryAmount) {
        node.setAttribute("Currency", minimumDeliveryAmount.currency());
        if (minimumDeliveryAmount.amount() != null) {
            // toPlainString keeps the scale and avoids exponent form, so 1E+3 is written as 1000.
            node.setValue(minimumDeliveryAmount.amount().toPlainString());
        }
    }
}

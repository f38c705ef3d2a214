/*
 * Immutable holder of the prompt text, its lines and the CommandRequest that carries the input
 * limits, set in that order by the all-arguments constructor.
 */
package eu.elnerex.mapi.core.payment;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * An input the terminal asks of the cashier.
 */
@Getter
@ToString
@AllArgsConstructor
@Accessors(fluent = true)
public class CashierInput {
    private final String text;
    private final List<TextLine> textLines;
    private final CommandRequest commandRequest;
}

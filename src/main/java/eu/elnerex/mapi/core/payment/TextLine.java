/*
 * Holds one immutable line of terminal output; the all-args constructor takes text, height, width
 * and menu item in that order.
 */
package eu.elnerex.mapi.core.payment;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * One line of terminal output, with its formatting.
 */
@Getter
@ToString
@AllArgsConstructor
@Accessors(fluent = true)
public class TextLine {
    private final String text;
    private final TextlineFormatting height;
    private final TextlineFormatting width;
    private final String menuItem;
}

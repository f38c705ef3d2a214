/*
 * The limits are boxed Integers, so each may be null; all five values go to the all-arguments
 * constructor in declared order.
 */
package eu.elnerex.mapi.core.payment;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The input command the terminal sends, with its limits.
 */
@Getter
@ToString
@AllArgsConstructor
@Accessors(fluent = true)
public class CommandRequest {
    private final Integer minLength;
    private final Integer maxLength;
    private final Integer timeOut;
    private final String unpredictableNumber;
    private final String command;
}

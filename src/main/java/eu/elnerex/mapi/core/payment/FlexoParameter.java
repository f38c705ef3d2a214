package eu.elnerex.mapi.core.payment;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * One name and value a flexo script returned.
 */
@Getter
@ToString
@AllArgsConstructor
@Accessors(fluent = true)
public class FlexoParameter {
    private final String name;
    private final String value;
}

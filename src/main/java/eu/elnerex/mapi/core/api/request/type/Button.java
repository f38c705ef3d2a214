package eu.elnerex.mapi.core.api.request.type;

import lombok.Builder;
import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * A button on a display window. The value is what the terminal returns when it is pressed.
 */
@Builder
@Getter
@Accessors(fluent = true)
public class Button {
    private String name;
    private KeyBeep keyBeep;
    private String value;
}

package eu.elnerex.mapi.core.api.response.result;

import eu.elnerex.mapi.core.requests.ResultState;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * What happened to a window shown on the terminal: its result and the button pressed.
 */
@Builder
@Getter
@ToString
@Accessors(fluent = true)
public class DisplayResponse {
    private String name;
    private String nameOfPressedButton;
    private ResultState result;
}

package eu.elnerex.mapi.core.terminal;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * Lines to show in one of the terminal's windows while it waits for a card.
 */
@Builder
@Getter
@Accessors(fluent = true)
public class TerminalDisplayText {
    private Window terminalDisplayTextWindow;
    private List<String> displayLines;

    @Getter
    @Accessors(fluent = true)
    public enum Window {
        IDLE("Idle"),
        PRESENT_CARD("PresentCard");

        private final String description;

        Window(String description) {
            this.description = description;
        }
    }
}

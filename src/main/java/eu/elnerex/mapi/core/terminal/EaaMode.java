package eu.elnerex.mapi.core.terminal;

import lombok.Builder;
import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * Accessibility (EAA) settings sent with every request to the terminal.
 */
@Builder
@Getter
@Accessors(fluent = true)
public class EaaMode {
    private String startEaaMode;
    private String audioDevice;
    private Integer audioVolume;
}

/*
 * A builder-made window description whose fields stay null unless set.
 */
package eu.elnerex.mapi.core.api.request;

import eu.elnerex.mapi.core.api.request.type.Button;
import eu.elnerex.mapi.core.api.request.type.ScreenBeep;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * One window to show on the terminal's display, with its buttons.
 */
@Builder
@Getter
@Accessors(fluent = true)
public class DisplayRequest {
    private String name;
    /**
     * delayedResponse and timeout are boxed, so unset values are null rather than false or zero.
     */
    private Boolean delayedResponse;
    private Integer timeout;
    private ScreenBeep screenBeep;
    private List<String> displayLines;
    private List<Button> buttons;
    private Button bottomLineButton;
    private String eReceiptUrl;
}

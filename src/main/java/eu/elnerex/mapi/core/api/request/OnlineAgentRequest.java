package eu.elnerex.mapi.core.api.request;

import lombok.Builder;
import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * A request for the terminal's online agent: a display window, a card tunnel command or a flexo
 * script. The application id defaults to "OnlineAgent" when empty.
 */
@Builder
@Getter
@Accessors(fluent = true)
public class OnlineAgentRequest {
    private DisplayRequest displayRequest;
    private TunnelRequest tunnelRequest;
    private String applicationId;
    private Flexo flexoRequest;
}

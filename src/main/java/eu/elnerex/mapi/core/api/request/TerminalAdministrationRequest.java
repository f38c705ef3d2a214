package eu.elnerex.mapi.core.api.request;

import lombok.Builder;
import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * New settings for the terminal: its id, display orientation and network.
 */
@Builder
@Getter
@Accessors(fluent = true)
public class TerminalAdministrationRequest {
    private String terminalID;
    private DisplayOrientation displayOrientation;
    private LocalNetworkSettings terminalLocalNetworkSettings;

    @Getter
    @Accessors(fluent = true)
    public enum DisplayOrientation {
        PORTRAIT("Portrait"),
        LANDSCAPE("Landscape");

        private final String value;

        DisplayOrientation(String value) {
            this.value = value;
        }
    }

    /** With dhcp set, the address fields may stay empty. */
    @Builder
    @Getter
    @Accessors(fluent = true)
    public static class LocalNetworkSettings {
        private boolean dhcp;
        private String ipAddress;
        private String subnetMask;
        private String gateway;
        private String dns1;
        private String dns2;
    }
}

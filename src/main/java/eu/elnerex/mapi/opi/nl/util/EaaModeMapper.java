/*
 * Copies a terminal's EAA mode settings into a service request. The start mode goes into PosData,
 * and the audio device and volume go into PrivateData. Each container is created and attached only
 * when a value needs it, so a request for a terminal without these settings is left unchanged.
 */
package eu.elnerex.mapi.opi.nl.util;

import eu.elnerex.mapi.core.terminal.EaaMode;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.opi.core.shared_transfer_objects.PrivateData;
import eu.elnerex.mapi.opi.nl.transfer_objects.AbstractServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.PosData;

import hidden.org.apache.commons.lang3.StringUtils;

public final class EaaModeMapper {

    private EaaModeMapper() {
    }

    public static void apply(AbstractServiceRequest request, ExternalTerminal terminal) {
        if (terminal == null || request == null || terminal.eaaMode() == null) {
            return;
        }
        EaaMode eaaMode = terminal.eaaMode();
        if (StringUtils.isNotBlank(eaaMode.startEaaMode())) {
            PosData posData = request.posData();
            if (posData == null) {
                posData = new PosData();
                request.posData(posData);
            }
            posData.startEaaMode(eaaMode.startEaaMode());
        }
        // Returning here keeps PrivateData absent when neither audio value is set, while the start
        // mode above has already been applied on its own.
        if (!hasAudioSettings(eaaMode)) {
            return;
        }
        PrivateData privateData = request.privateData();
        if (privateData == null) {
            // A new PrivateData is built with sendTimedOutForUncertainResult explicitly left null,
            // and only the audio values below are then set on it.
            privateData = PrivateData.builder().sendTimedOutForUncertainResult(null).build();
            request.privateData(privateData);
        }
        // Blank device strings and a null volume are skipped, so values already present in a
        // reused PrivateData are not overwritten with empties.
        if (StringUtils.isNotBlank(eaaMode.audioDevice())) {
            privateData.audioDevice(eaaMode.audioDevice());
        }
        if (eaaMode.audioVolume() != null) {
            privateData.audioVolume(eaaMode.audioVolume());
        }
    }

    private static boolean hasAudioSettings(EaaMode eaaMode) {
        return StringUtils.isNotBlank(eaaMode.audioDevice()) || eaaMode.audioVolume() != null;
    }
}

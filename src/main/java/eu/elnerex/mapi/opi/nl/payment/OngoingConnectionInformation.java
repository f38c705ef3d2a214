package eu.elnerex.mapi.opi.nl.payment;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The connection of the flow now running, which an abort on the same connection talks over.
 */
@Getter
@AllArgsConstructor
public class OngoingConnectionInformation {
    private final OpiConnectionManager opiConnectionManager;
}

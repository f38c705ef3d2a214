/*
 * Carries the card slot number, command, response and card status of a tunnel message, each an
 * optional element passed through as raw text. Lombok supplies a builder, both constructors and
 * fluent getters.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import hidden.jakarta.xml.bind.annotation.XmlElement;
import hidden.org.simpleframework.xml.Element;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Builder
@Accessors(fluent = true)
@AllArgsConstructor
@NoArgsConstructor
public class Tunnel {

    @XmlElement
    @Element(name = "CardSlotNo", required = false)
    @Getter
    private String cardSlotNo;

    @XmlElement
    @Element(name = "Command", required = false)
    @Getter
    private String command;

    @XmlElement
    @Element(name = "Response", required = false)
    @Getter
    private String response;

    @XmlElement
    @Element(name = "CardStatus", required = false)
    @Getter
    private String cardStatus;
}

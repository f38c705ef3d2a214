/*
 * Lists the card circuits in a response; the inline mapping with entry CardCircuit puts each item
 * directly as a CardCircuit element, and an absent list leaves the field null.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import hidden.jakarta.xml.bind.annotation.XmlElement;
import hidden.org.simpleframework.xml.ElementList;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@AllArgsConstructor
@NoArgsConstructor
@Accessors(fluent = true)
@Getter
public class ResponseCardCircuitCollection {

    @XmlElement
    @ElementList(inline = true, required = false, entry = "CardCircuit")
    private List<CardCircuit> cardCircuits;

}

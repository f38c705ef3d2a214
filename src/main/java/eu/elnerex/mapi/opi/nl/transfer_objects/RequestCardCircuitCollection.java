package eu.elnerex.mapi.opi.nl.transfer_objects;

import hidden.jakarta.xml.bind.annotation.XmlElement;
import hidden.org.simpleframework.xml.ElementList;

import java.util.List;

/**
 * The card circuits a payment may use, one CardCircuit entry each.
 */
public class RequestCardCircuitCollection {

    @XmlElement
    @ElementList(inline = true, required = false, entry = "CardCircuit")
    private List<String> cardCircuits;

    private RequestCardCircuitCollection() {
    }

    public RequestCardCircuitCollection(List<String> cardCircuits) {
        this.cardCircuits = cardCircuits;
    }
}

package eu.elnerex.mapi.core.api.response.result.privateData;

import hidden.org.simpleframework.xml.Attribute;
import hidden.org.simpleframework.xml.ElementList;

import java.util.ArrayList;
import java.util.List;

import lombok.ToString;

/**
 * The card circuits a request allows or a terminal reports, with the state they are in.
 */
@ToString
public class CardCircuitCollection {

    @ElementList(inline = true, entry = "CardCircuit", required = false)
    public List<String> cardCircuits = new ArrayList<>();

    @Attribute(name = "CardCircuitState", required = false)
    public String cardCircuitState;

    public CardCircuitCollection() {}

    public CardCircuitCollection(List<String> cardCircuits, String cardCircuitState) {
        this.cardCircuits = new ArrayList<>(cardCircuits);
        this.cardCircuitState = cardCircuitState;
    }
}

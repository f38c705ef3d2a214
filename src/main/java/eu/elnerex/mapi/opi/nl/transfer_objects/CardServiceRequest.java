/*
 * Root CardServiceRequest message that adds a total amount and a card circuit collection to the
 * shared service-request elements. Built through SuperBuilder, with accessors written by hand.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import eu.elnerex.mapi.opi.nl.util.TotalAmountConverter;

import hidden.jakarta.xml.bind.annotation.XmlElement;
import hidden.jakarta.xml.bind.annotation.XmlRootElement;
import hidden.org.simpleframework.xml.Element;
import hidden.org.simpleframework.xml.Root;
import hidden.org.simpleframework.xml.convert.Convert;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

@XmlRootElement
@Root(name = "CardServiceRequest")
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
public class CardServiceRequest extends AbstractServiceRequest {

    /**
     * Simple XML writes and reads this field through TotalAmountConverter rather than its default
     * mapping, while JAXB uses only the XmlElement annotation.
     */
    @XmlElement
    @Element(name = "TotalAmount", required = false)
    @Convert(TotalAmountConverter.class)
    private TotalAmount totalAmount;
    @XmlElement
    @Element(name = "CardCircuitCollection", required = false)
    private RequestCardCircuitCollection requestCardCircuitCollection;

    public TotalAmount totalAmount() {
        return this.totalAmount;
    }

    /**
     * The accessor name follows the XML element CardCircuitCollection, not the field name, so
     * callers use cardCircuitCollection().
     */
    public RequestCardCircuitCollection cardCircuitCollection() {
        return this.requestCardCircuitCollection;
    }
}

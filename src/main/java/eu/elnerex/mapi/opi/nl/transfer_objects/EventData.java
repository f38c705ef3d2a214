/*
 * Wraps one optional PrivateData element for an Event; the no-argument constructor serves the XML
 * binding and the all-arguments constructor sets the data directly.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import eu.elnerex.mapi.opi.core.shared_transfer_objects.PrivateData;

import hidden.jakarta.xml.bind.annotation.XmlElement;
import hidden.org.simpleframework.xml.Element;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@NoArgsConstructor
@Getter
@Accessors(fluent = true)
@AllArgsConstructor
public class EventData {

    @XmlElement
    @Element(name = "PrivateData", required = false)
    private PrivateData privateData;
}

/*
 * Wraps the list of pre-authorisation records; the inline mapping puts each record directly as a
 * PreAuthorisationRecord element, with no enclosing list element.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import hidden.jakarta.xml.bind.annotation.XmlElement;
import hidden.org.simpleframework.xml.ElementList;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Accessors(fluent = true)
@Getter
@NoArgsConstructor
public class PreAuthorisationAdministration {

    @XmlElement
    @ElementList(inline = true, required = false, name = "PreAuthorisationRecord")
    private List<PreAuthorisationRecord> preAuthorisationRecords;

}

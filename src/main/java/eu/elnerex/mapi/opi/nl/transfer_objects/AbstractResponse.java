/*
 * Adds the OverallResult attribute and an optional Diagnosis child element to the shared message
 * attributes for every response type. Accessors are written by hand because this class has no
 * Getter annotation.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import hidden.jakarta.xml.bind.annotation.XmlAttribute;
import hidden.jakarta.xml.bind.annotation.XmlElement;
import hidden.org.simpleframework.xml.Attribute;
import hidden.org.simpleframework.xml.Element;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
public abstract class AbstractResponse extends AbstractMessage {

    @XmlAttribute
    @Attribute(name = "OverallResult")
    private String overallResult;
    @XmlElement
    @Element(name = "Diagnosis", required = false)
    private Diagnosis diagnosis;

    /**
     * Converts the raw OverallResult string to its enum with get(), so the string must match a
     * known OverallResultType value.
     */
    public OverallResultType overallResultType() {
        return OverallResultType.findByValue(this.overallResult).get();
    }

    public Diagnosis diagnosis() {
        return this.diagnosis;
    }

}

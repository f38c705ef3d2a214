/*
 * Carries a payment service response as an XML message, with Simple XML and JAXB annotations on
 * the same fields so either binder can map it. Every element is optional, so a reply may fill any
 * subset and absent elements stay null. Lombok adds a superclass-aware builder, no-arg and
 * all-args constructors, and fluent getters without setters, so values are set only by the
 * builder, the constructors or deserialisation.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import eu.elnerex.mapi.core.api.request.Flexo;
import eu.elnerex.mapi.opi.core.shared_transfer_objects.PrivateData;

import hidden.jakarta.xml.bind.annotation.XmlElement;
import hidden.jakarta.xml.bind.annotation.XmlRootElement;
import hidden.org.simpleframework.xml.Element;
import hidden.org.simpleframework.xml.Root;

import java.math.BigInteger;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;
import lombok.experimental.SuperBuilder;

@XmlRootElement
@Root(name = "ServiceResponse")
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Accessors(fluent = true)
public class ServiceResponse extends AbstractResponse {

    @XmlElement
    @Element(name = "OverallStatus", required = false)
    private OverallStatus overallStatus;

    @XmlElement
    @Element(name = "Reconciliation", required = false)
    private Reconciliation reconciliation;

    @XmlElement
    @Element(name = "CardCircuitCollection", required = false)
    private ResponseCardCircuitCollection cardCircuitCollection;

    @XmlElement
    @Element(name = "PreAuthorisationAdministration", required = false)
    private PreAuthorisationAdministration preAuthorisationAdministration;

    @XmlElement
    @Element(name = "PrivateData", required = false)
    private PrivateData privateData;

    @XmlElement
    @Element(name = "Flexo", required = false)
    private Flexo flexo;

    @XmlElement
    @Element(name = "TrackingId", required = false)
    private BigInteger trackingId;

    @XmlElement
    @Element(name = "ChallengeUrl", required = false)
    private String challengeUrl;

    @XmlElement
    @Element(name = "ProcessState", required = false)
    private String processState;

    /**
     * The Simple XML element is ResultState rather than the field name, so renaming this field
     * leaves that mapping unchanged, while the JAXB annotation gives no name of its own.
     */
    @XmlElement
    @Element(name = "ResultState", required = false)
    private String setupStatusResultState;

}

/*
 * Describes a terminal screen window in an XML message: its name, timeout, delayed-response flag,
 * beep setting, display lines, buttons, bottom-line button and e-receipt URL. Every part is
 * optional. Instances are built through the Lombok builder or either constructor and read with
 * fluent getters.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import eu.elnerex.mapi.core.api.request.type.ScreenBeep;

import hidden.jakarta.xml.bind.annotation.XmlAttribute;
import hidden.jakarta.xml.bind.annotation.XmlElement;
import hidden.org.simpleframework.xml.Attribute;
import hidden.org.simpleframework.xml.Element;
import hidden.org.simpleframework.xml.ElementList;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Builder
@Accessors(fluent = true)
@AllArgsConstructor
@NoArgsConstructor
public class Window {

    @XmlAttribute
    @Attribute(name = "Name", required = false)
    @Getter
    private String targetWindow;

    @XmlAttribute
    @Attribute(name = "Timeout", required = false)
    @Getter
    private Integer timeout;

    @XmlAttribute
    @Attribute(name = "DelayedResponse", required = false)
    @Getter
    protected Boolean delayedResponse;

    @XmlAttribute
    @Attribute(name = "ScreenBeep", required = false)
    @Getter
    private ScreenBeep screenBeep;

    /**
     * Inline lists are written as repeated DisplayLine or Button elements directly inside Window,
     * with no wrapping element. When none are present the list stays null rather than empty.
     */
    @XmlElement
    @ElementList(inline = true, required = false, entry = "DisplayLine")
    @Getter
    private List<String> displayLines;

    @XmlElement
    @ElementList(inline = true, required = false, entry = "Button")
    @Getter
    private List<Button> buttons;

    @XmlElement
    @Element(name = "BottomLineButton", required = false)
    @Getter
    protected BottomLineButton bottomLineButton;

    @XmlElement
    @Element(name = "E-ReceiptUrl", required = false)
    @Getter
    private String eReceiptUrl;
}

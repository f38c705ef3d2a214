/*
 * Builds the DeviceResponse sent back for a device request, with a required Output and an optional
 * Input. Static helpers assemble the parts: buildInput adds a typed value to a successful
 * cashier-keyboard base, buildAbortInput reports an aborted input, and buildOutput pairs a device
 * target with a result.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import eu.elnerex.mapi.core.api.response.result.DeviceTarget;
import eu.elnerex.mapi.core.requests.ResultState;

import hidden.jakarta.xml.bind.annotation.XmlElement;
import hidden.jakarta.xml.bind.annotation.XmlRootElement;
import hidden.org.simpleframework.xml.Element;
import hidden.org.simpleframework.xml.Root;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;
import lombok.experimental.SuperBuilder;

@XmlRootElement
@Root(name = "DeviceResponse")
@SuperBuilder
@Getter
@Accessors(fluent = true)
@AllArgsConstructor
@NoArgsConstructor
public class DeviceResponse extends AbstractResponse {

    /**
     * Not marked optional, so the Simple XML binding treats a missing Output as an error.
     */
    @XmlElement
    @Element(name = "Output")
    private Output output;

    @XmlElement
    @Element(name = "Input", required = false)
    private Input input;

    /**
     * The value type must fit the command: GetMenu, GetAmount and GetDecimals cast to Integer,
     * GetChar to String and GetConfirmation to Boolean, so a String sent with GetAmount throws
     * ClassCastException. Other commands print a notice and return the base input without a value;
     * a null command throws NullPointerException.
     */
    public static <T>Input buildInput(T input, String command) {
        var inputBuilder = buildBaseInput();
        switch (command) {
            case "GetMenu" -> inputBuilder.inNumber((Integer) input);
            case "GetAmount" -> inputBuilder.inNumber((Integer) input);
            case "GetDecimals" -> inputBuilder.inNumber((Integer) input);
            case "GetChar" -> inputBuilder.inString((String) input);
            case "GetConfirmation" -> inputBuilder.inBoolean((Boolean) input);
            default -> System.out.println("Input value not supported");
        }
        return inputBuilder.build();
    }

    public static Input buildAbortInput() {
        return Input.builder()
                .inDeviceTarget(DeviceTarget.CASHIER_KEYBOARD.toString())
                .inResult(ResultState.ABORTED.toString())
                .build();
    }

    private static Input.InputBuilder buildBaseInput() {
        return Input.builder()
                .inDeviceTarget("CashierKeyboard")
                .inResult(ResultState.SUCCESS.toString());
    }

    public static Output buildOutput(OutDeviceTargetType outDeviceTarget, OutResultType outResult) {
        return Output
                .builder()
                .outDeviceTarget(outDeviceTarget)
                .outResult(outResult)
                .build();
    }
}

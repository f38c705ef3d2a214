package eu.elnerex.mapi.core;

import eu.elnerex.mapi.core.payment.TextLine;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A terminal menu shown by the integrator. The terminal fills title, command, items and lines; the
 * integrator fills the answer the command asks for (selectedItem, decimal, amount, confirmation or
 * chars) before calling the MenuInputCallback.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@Accessors(fluent = true)
public class Menu {

    private String title;
    private String command;
    private Integer length;
    private String unpredictableNumber;
    private Map<String, String> item;
    private List<TextLine> textLines;

    private Integer selectedItem;
    private Integer decimal;
    private Integer amount;
    private Boolean confirmation;
    private String chars;

    /**
     * The SHA-256 of the entered characters followed by the terminal's unpredictable number, as
     * upper-case hex, so the entry itself never goes over the wire.
     */
    public String generateHash(String unpredictableNumber) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest(((chars == null ? "" : chars) + unpredictableNumber).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : hash) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}

/*
 * Simple XML mapping of point-of-sale details sent with a request. Timestamp, card preselection,
 * tip, cashback and merchant reference are elements, while language, EAA mode and the full-report
 * flag are attributes. Instances are built through the Lombok builder or filled in with setters.
 */
package eu.elnerex.mapi.opi.de.payment;

import hidden.org.simpleframework.xml.Attribute;
import hidden.org.simpleframework.xml.Element;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class POSData {
    /**
     * The builder fills this with the local time at build, formatted without zone or milliseconds.
     * A new SimpleDateFormat per call means no formatter instance is shared.
     */
    @Element(name = "POSTimeStamp", required = false)
    @Builder.Default
    private String timestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());

    /**
     * A primitive, so it defaults to false instead of being null.
     */
    @Element(name = "UsePreselectedCard", required = false)
    private boolean usePreSelectedCard;

    @Element(name = "TipAmount", required = false)
    private BigDecimal tipAmount;

    @Element(name = "CashBackAmount", required = false)
    private BigDecimal cashBackAmount;

    @Element(name = "MerchantReference", required = false)
    private String merchantReference;

    @Attribute(name = "LanguageCode", required = false)
    private String languageCode;

    @Attribute(name = "StartEaaMode", required = false)
    private String startEaaMode;

    /**
     * Boxed, so it can stay null when no full-report choice is made.
     */
    @Attribute(name = "FullReport", required = false)
    private Boolean fullReport;

    /**
     * Only the timestamp and the preselection flag appear in the string.
     */
    @Override
    public String toString() {
        return "POSData{" +
                "timestamp=" + timestamp +
                ", usePreselectedCard=" + usePreSelectedCard +
                '}';
    }
}

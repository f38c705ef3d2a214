package eu.elnerex.mapi.core.payment;

import hidden.org.simpleframework.xml.Text;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The age a card holder must have reached, sent with a card payment or read.
 */
@Getter
@ToString
@NoArgsConstructor
@AllArgsConstructor
@Accessors(fluent = true)
public class AgeVerificationRequest {
    @Text(required = false)
    private String value;
}

package eu.elnerex.mapi.core.api.response.result;

import hidden.org.simpleframework.xml.Text;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The terminal's full status report, as it sends it.
 */
@Getter
@ToString
@NoArgsConstructor
@Accessors(fluent = true)
public class FullReport {
    @Text(required = false)
    private String report;
}

package eu.elnerex.mapi.core.api.response.result.privateData;

import hidden.org.simpleframework.xml.Attribute;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A transaction made outside this request, named by its approval code and request type.
 */
@Getter
@ToString
@NoArgsConstructor
@AllArgsConstructor
@Accessors(fluent = true)
public class ExternalTransaction {
    @Attribute(name = "ApprovalCode", required = false)
    private String approvalCode;

    @Attribute(name = "RequestType", required = false)
    private String requestType;
}

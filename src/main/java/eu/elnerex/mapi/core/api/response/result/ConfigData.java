/*
 * Read by Simple XML from attributes on the config element.
 */
package eu.elnerex.mapi.core.api.response.result;

import hidden.org.simpleframework.xml.Attribute;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The configuration block a terminal returns for GetConfigData.
 */
@Getter
@ToString
@NoArgsConstructor
@Accessors(fluent = true)
public class ConfigData {
    /**
     * Both attributes are optional, so a missing Name or Version attribute leaves the field null
     * instead of failing the parse.
     */
    @Attribute(name = "Name", required = false)
    private String name;

    @Attribute(name = "Version", required = false)
    private String version;
}

/*
 * Maps a MerchandiseDataContainer element with two optional text children. Requests build it with
 * the builder, and the XML reader creates it through the no-argument constructor. Children absent
 * from the XML stay null.
 */
package eu.elnerex.mapi.core.api.response.result.privateData;

import hidden.org.simpleframework.xml.Element;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The merchant's reference for a payment and the tag that identifies it.
 */
@Builder
@Getter
@ToString
@NoArgsConstructor
@AllArgsConstructor
@Accessors(fluent = true)
public class MerchandiseDataContainer {
    @Element(name = "MerchandiseData", required = false)
    private String merchandiseData;

    @Element(name = "MerchandiseTag", required = false)
    private String merchandiseTag;
}

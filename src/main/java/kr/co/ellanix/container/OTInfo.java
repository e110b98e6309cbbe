/*
 * JSON reply holding a single link string, bound by Jackson; any other keys are ignored.
 */
package kr.co.ellanix.container;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OTInfo {
    @JsonProperty("link")
    public String link;
}

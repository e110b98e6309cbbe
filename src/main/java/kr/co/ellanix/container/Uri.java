/*
 * JSON reply with a single url string, bound by Jackson; unknown keys are skipped.
 */
package kr.co.ellanix.container;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Uri {
    @JsonProperty("url")
    public String url;
}

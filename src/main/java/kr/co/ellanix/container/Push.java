/*
 * JSON reply bound by Jackson with result and message strings; keys not declared here are ignored.
 */
package kr.co.ellanix.container;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Push {
    @JsonProperty("result")
    public String result;
    @JsonProperty("message")
    public String message;
}

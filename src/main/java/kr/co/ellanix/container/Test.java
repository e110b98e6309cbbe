/*
 * JSON reply with only a result string, bound by Jackson; other keys are ignored.
 */
package kr.co.ellanix.container;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Test {
    @JsonProperty("result")
    public String result;
}

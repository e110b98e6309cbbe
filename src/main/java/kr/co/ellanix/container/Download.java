/*
 * JSON reply carrying a url plus result and message strings, bound by Jackson to public fields;
 * keys not declared here are skipped.
 */
package kr.co.ellanix.container;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class Download {
    @JsonProperty("url")
    public String url;
    @JsonProperty("result")
    public String result;
    @JsonProperty("message")
    public String message;
}

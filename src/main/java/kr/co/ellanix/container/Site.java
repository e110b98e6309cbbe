/*
 * JSON shape of one site with its sitename and siteid strings, bound by Jackson; unknown keys are
 * dropped.
 */
package kr.co.ellanix.container;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class Site {
    @JsonProperty("sitename")
    public String sitename;
    @JsonProperty("siteid")
    public String siteid;
}

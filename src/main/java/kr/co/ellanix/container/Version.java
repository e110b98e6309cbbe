/*
 * JSON reply read by Jackson with update and servercheck ints, a serverstr message, a version
 * string, an int regdate, a link and two content strings. Unknown keys are ignored, and a missing
 * int key leaves its field at zero.
 */
package kr.co.ellanix.container;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Version {
    @JsonProperty("update")
    public int update;
    @JsonProperty("servercheck")
    public int servercheck;
    @JsonProperty("serverstr")
    public String serverstr;
    @JsonProperty("version")
    public String version;
    @JsonProperty("regdate")
    public int regdate;
    @JsonProperty("link")
    public String link;
    @JsonProperty("newcontent")
    public String newcontent;
    @JsonProperty("contents")
    public String contents;
}

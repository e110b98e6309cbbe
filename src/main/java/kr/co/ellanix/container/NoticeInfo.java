/*
 * JSON shape of one notice with its brd_idx and brd_subject strings, read by Jackson as elements
 * of Main.notice; extra keys are skipped.
 */
package kr.co.ellanix.container;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class NoticeInfo {
    @JsonProperty("brd_idx")
    public String brd_idx;
    @JsonProperty("brd_subject")
    public String brd_subject;
}

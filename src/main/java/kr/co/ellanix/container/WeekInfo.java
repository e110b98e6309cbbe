/*
 * JSON shape for one week row in CurriculumInfo.curriculum, read by Jackson with all twelve values
 * as Strings, including progress, studytime and totaltime; keys not listed are skipped.
 */
package kr.co.ellanix.container;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class WeekInfo {
    /**
     * The annotation must match the payload key attandance exactly; the field binds to whatever
     * name the annotation gives.
     */
    @JsonProperty("attandance")
    public String attandance;
    @JsonProperty("part")
    public
    String part;
    @JsonProperty("fileurl")
    public String fileurl;
    @JsonProperty("leccount")
    public String leccount;
    @JsonProperty("studytime")
    public String studytime;
    @JsonProperty("subject")
    public String subject;
    @JsonProperty("progress")
    public String progress;
    @JsonProperty("attendok")
    public String attendok;
    @JsonProperty("totaltime")
    public String totaltime;
    @JsonProperty("startdate")
    public String startdate;
    @JsonProperty("enddate")
    public String enddate;
    @JsonProperty("attonline")
    public String attonline;
}

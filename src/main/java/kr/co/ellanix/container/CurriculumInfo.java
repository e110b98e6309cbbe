/*
 * JSON shape for one curriculum entry, bound by Jackson through the JsonProperty names, with its
 * week rows nested as WeekInfo objects and unknown keys dropped. Its fourteen values line up with
 * the parameters of CurriculumItem.setCurriculum.
 */
package kr.co.ellanix.container;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class CurriculumInfo {
    @JsonProperty("classkey")
    public String classkey;
    @JsonProperty("startdate")
    public String startdate;
    @JsonProperty("enddate")
    public String enddate;
    @JsonProperty("weekseq")
    public String weekseq;
    @JsonProperty("weekname")
    public String weekname;
    @JsonProperty("attandance")
    public String attandance;
    @JsonProperty("kind")
    public String kind;
    @JsonProperty("fullenddate")
    public String fullenddate;
    @JsonProperty("curriculum")
    public List<WeekInfo> curriculum;
    @JsonProperty("planChkYN")
    public String planChkYN;
    @JsonProperty("planURL")
    public String planURL;
    @JsonProperty("attonline")
    public String attonline;
    @JsonProperty("bIs_login_dup")
    public String bIs_login_dup;
    /**
     * The payload key is lec_tCode with a capital C while the field is all lower case, so the
     * annotation, not the field name, decides the match.
     */
    @JsonProperty("lec_tCode")
    public String lec_tcode;
}

/*
 * JSON shape for a lecture reply, bound by Jackson, with its lecture entries nested as LectureInfo
 * objects and unlisted keys ignored. Every scalar arrives as a String, including progress,
 * studytime and totaltime, so a reader must parse them before doing any arithmetic.
 */
package kr.co.ellanix.container;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class Lecture {
    @JsonProperty("bIs_login_dup")
    public String bIs_login_dup;
    @JsonProperty("htmlurl")
    public String htmlurl;
    @JsonProperty("kind")
    public String kind;
    @JsonProperty("lec_lecname")
    public String lec_lecname;
    @JsonProperty("lecture")
    public List<LectureInfo> lecture;
    @JsonProperty("loadyn")
    public String loadyn;
    @JsonProperty("movieurl")
    public String movieurl;
    @JsonProperty("page")
    public String page;
    @JsonProperty("part")
    public String part;
    /**
     * Kept as raw text like the other yn values; no boolean conversion happens here.
     */
    @JsonProperty("part_open_yn")
    public String part_open_yn;
    @JsonProperty("progress")
    public String progress;
    @JsonProperty("studytime")
    public String studytime;
    @JsonProperty("subject")
    public String subject;
    @JsonProperty("totaltime")
    public String totaltime;
}

/*
 * Jackson data holder for one lecture page as read from JSON. Each public String field is bound to
 * the key named in its @JsonProperty. A key absent from the input leaves its field null, and keys
 * that are not listed are ignored instead of failing the read.
 */
package kr.co.ellanix.container;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One page of a lecture; every value is a string.
 */
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class LectureInfo {
    @JsonProperty("part")
    public String part;
    @JsonProperty("page")
    public String page;
    @JsonProperty("subject")
    public String subject;
    @JsonProperty("readflag")
    public String readflag;
    @JsonProperty("movieurl")
    public String movieurl;
    @JsonProperty("htmlurl")
    public String htmlurl;
    @JsonProperty("progress")
    public String progress;
    @JsonProperty("pagestudytime")
    public String pagestudytime;
    @JsonProperty("pagetotaltime")
    public String pagetotaltime;
    @JsonProperty("kind")
    public String kind;
    @JsonProperty("part_open_yn")
    public String part_open_yn;
}

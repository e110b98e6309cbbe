/*
 * Top-level JSON reply bound by Jackson that bundles a push string, a NoticeInfo list, one Planner
 * object and an Event list; unknown keys are ignored.
 */
package kr.co.ellanix.container;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Main {
    @JsonProperty("push")
    public String push;
    @JsonProperty("notice")
    public List<NoticeInfo> notice;
    @JsonProperty("planner")
    public Planner planner;
    @JsonProperty("event")
    public List<Event> event;


}

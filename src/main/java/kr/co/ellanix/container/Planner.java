/*
 * JSON object with plan_name, plan_tel and plan_kakaoid strings, read by Jackson as Main.planner;
 * unknown keys are ignored.
 */
package kr.co.ellanix.container;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Planner {
    @JsonProperty("plan_name")
    public String plan_name;
    @JsonProperty("plan_tel")
    public String plan_tel;
    @JsonProperty("plan_kakaoid")
    public String plan_kakaoid;
}

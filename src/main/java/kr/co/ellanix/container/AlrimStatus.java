/*
 * Jackson-bound JSON reply holding two ints, post and push; unknown keys are skipped.
 */
package kr.co.ellanix.container;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AlrimStatus {
    @JsonProperty("post")
    public int post;
    @JsonProperty("push")
    public int push;
}

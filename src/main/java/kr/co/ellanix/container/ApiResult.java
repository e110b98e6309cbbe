/*
 * Generic JSON reply read by Jackson with result and message strings and a mem_ssn string;
 * undeclared keys are ignored and absent ones leave fields null.
 */
package kr.co.ellanix.container;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ApiResult {
    @JsonProperty("result")
    public String result;

    @JsonProperty("message")
    public String message;

    @JsonProperty("mem_ssn")
    public String mem_ssn;
}

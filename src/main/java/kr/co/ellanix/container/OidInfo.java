/*
 * JSON element whose upper-case OID key is mapped by Jackson to the lower-case oid field.
 */
package kr.co.ellanix.container;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class OidInfo {
    @JsonProperty("OID")
    public String oid;

}

/*
 * JSON reply with a Public list of OidInfo entries and the strings CDE_IP, smPort, rdpPort, userID
 * and userPW, whose counterparts are static fields in StaticVars. Keys map through JsonProperty,
 * so CDE_IP lands in cde_ip.
 */
package kr.co.ellanix.container;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class PublicCodeInfo {
    @JsonProperty("Public")
    public ArrayList<OidInfo> Public;

    @JsonProperty("CDE_IP")
    public String cde_ip;

    @JsonProperty("smPort")
    public String smPort;

    @JsonProperty("rdpPort")
    public String rdpPort;

    @JsonProperty("userID")
    public String userID;

    @JsonProperty("userPW")
    public String userPW;
}

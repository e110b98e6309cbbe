/*
 * Private holder pairing an OidInfo list with a cde_ip string, both set together by setPublic; the
 * list is stored as given, not copied.
 */
package kr.co.ellanix.container;

import java.util.ArrayList;

public class PublicCodeItem {
    private ArrayList<OidInfo> oidInfo;
    private String cde_ip;

    public String getCdeIp() {
        return cde_ip;
    }

    public ArrayList<OidInfo> getOidInfo() {
        return oidInfo;
    }

    public void setPublic(ArrayList<OidInfo> oidInfo, String cde_ip) {
        this.oidInfo = oidInfo;
        this.cde_ip = cde_ip;
    }
}

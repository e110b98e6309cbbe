/*
 * Private-field holder for one event, the element type of StaticVars.eventItems. setEvent fills it
 * and getters read it back.
 */
package kr.co.ellanix.container;

public class EventItem {
    private String evt_idx;
    private String evt_img_url;
    private String evt_url;
    private String evt_tel;

    public String getEvtIdx() {
        return evt_idx;
    }

    public String getEvtUrl() {
        return evt_url;
    }

    public String getEvtTel() {
        return evt_tel;
    }

    public String getEvtImgUrl() {
        return evt_img_url;
    }

    /**
     * Arguments run index, url, image url, tel, not in field order; swapping the two URL strings
     * would still compile.
     */
    public void setEvent(String eventIdx, String eventUrl, String eventImgUrl, String eventTel) {
        this.evt_idx = eventIdx;
        this.evt_img_url = eventImgUrl;
        this.evt_url = eventUrl;
        this.evt_tel = eventTel;
    }
}

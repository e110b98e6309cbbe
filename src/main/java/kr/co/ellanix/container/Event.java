/*
 * JSON shape of one event entry with index, link, image link and telephone strings, read by
 * Jackson as elements of Main.event.
 */
package kr.co.ellanix.container;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Event {
    @JsonProperty("evt_idx")
    public String evt_idx;
    @JsonProperty("evt_url")
    public String evt_url;
    @JsonProperty("evt_img_url")
    public String evt_img_url;
    @JsonProperty("evt_tel")
    public String evt_tel;
}

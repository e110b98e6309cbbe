package kr.co.ellanix.container;

/**
 * UI copy of a Site.
 */
public class SiteItem {
    private String site;
    private String url;

    /**
     * Both values are stored as given, nulls included.
     */
    public void setSite(String site, String url) {
        this.site = site;
        this.url = url;
    }
}

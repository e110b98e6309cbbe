/*
 * Holds one tab string, written through setSite and read through getTab.
 */
package kr.co.ellanix.container;

public class TabNumber {
    private String tab;

    public String getTab() {
        return tab;
    }

    public void setSite(String tab) {
        this.tab = tab;
    }
}

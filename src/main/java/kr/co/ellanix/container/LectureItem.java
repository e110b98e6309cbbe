/*
 * Mutable row model for a lecture page in the UI. setLecture fills the eleven lecture values at
 * once. The file name and the selection flag are set by their own setters, and a later setLecture
 * call leaves them as they were.
 */
package kr.co.ellanix.container;

/**
 * UI row of a lecture page: the LectureInfo values, the downloaded file name and the selection.
 */
public class LectureItem {
    private String part;
    private String page;
    private String subject;
    private String readflag;
    private String movieurl = "";
    private String htmlurl;
    private String progress;
    private String pagestudytime;
    private String pagetotaltime;
    private String kind;
    private String part_open_yn;
    /**
     * Starts as the empty string, so getFilename returns "" rather than null until setFilename
     * stores a name.
     */
    private String filename = "";
    private boolean selected = false;

    /**
     * Stores the arguments as given. No argument other than movieurl is checked or defaulted, so a
     * null here makes the matching getter return null.
     */
    public void setLecture(String part, String page, String subject, String readflag, String movieurl, String htmlurl,
            String progress, String pagestudytime, String pagetotaltime, String kind, String part_open_yn) {
        this.part = part;
        this.page = page;
        this.subject = subject;
        this.readflag = readflag;
        // Null becomes the empty string. With the field's initial value, this means getMovieurl
        // never returns null, and callers can test for an empty URL without a null check.
        this.movieurl = movieurl == null ? "" : movieurl;
        this.htmlurl = htmlurl;
        this.progress = progress;
        this.pagestudytime = pagestudytime;
        this.pagetotaltime = pagetotaltime;
        this.kind = kind;
        this.part_open_yn = part_open_yn;
    }

    public String getPart() {
        return part;
    }

    public String getPage() {
        return page;
    }

    public String getSubject() {
        return subject;
    }

    public String getMovieurl() {
        return movieurl;
    }

    public String getProgress() {
        return progress;
    }

    public String getPageStudyTime() {
        return pagestudytime;
    }

    public String getPageTotalTime() {
        return pagetotaltime;
    }

    public String getKind() {
        return kind;
    }

    public String getPartOpenYN() {
        return part_open_yn;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}

/*
 * Holds a notice's board index and subject, which setNotice sets together; only the subject is
 * read back.
 */
package kr.co.ellanix.container;

/**
 * UI copy of a NoticeInfo.
 */
public class NoticeItem {
    private String brd_idx;
    private String brd_subject;

    public String getBrdSubject() {
        return brd_subject;
    }

    public void setNotice(String brdIdx, String brdSubject) {
        this.brd_idx = brdIdx;
        this.brd_subject = brdSubject;
    }
}

/*
 * Plain holder for one curriculum entry and the element type of StaticVars.curriItems.
 * setCurriculum fills all fourteen values in one call and getters read them back; unlike
 * CurriculumInfo it carries no JSON annotations.
 */
package kr.co.ellanix.container;

import java.util.List;

public class CurriculumItem {
    public String classkey;
    public String startdate;
    public String weekseq;
    public String weekname;
    public String enddate;
    public String attandance;
    public String kind;
    public String fullenddate;
    /**
     * Holds the list reference passed to setCurriculum without copying it, so later changes to
     * that list show here.
     */
    public List<WeekInfo> curriculum;
    public String planChkYN;
    public String planURL;
    public String attonline;
    public String bIs_login_dup;
    public String lec_tcode;

    public String getClassKey() {
        return classkey;
    }

    public String getStartDate() {
        return startdate;
    }

    public String getWeekSeq() {
        return weekseq;
    }

    public String getEndDate() {
        return enddate;
    }

    public String getWeekName() {
        return weekname;
    }

    public String getAttandance() {
        return attandance;
    }

    public String getKind() {
        return kind;
    }

    public String getFullEndDate() {
        return fullenddate;
    }

    public List<WeekInfo> getCurriculum() {
        return curriculum;
    }

    /**
     * Several getters differ from their field names: getLectCode reads lec_tcode, getDupe reads
     * bIs_login_dup and getPlanChk reads planChkYN.
     */
    public String getLectCode() {
        return lec_tcode;
    }

    public String getPlanChk() {
        return planChkYN;
    }

    public String getPlanUrl() {
        return planURL;
    }

    public String getAttOnline() {
        return attonline;
    }

    public String getDupe() {
        return bIs_login_dup;
    }

    /**
     * Parameter order differs from field order: week_seq, week_name, attendance and kind come
     * before start_date, end_date and full_end_date. All parameters except curriculum are Strings,
     * so values passed in the wrong order compile without error.
     */
    public void setCurriculum(String class_key, String week_seq, String week_name, String attendance, String kind, String start_date, String end_date, String full_end_date, List<WeekInfo> curriculum, String planChkYN, String planURL,
                              String attonline, String bIs_login_dup, String lec_tcode) {
        this.classkey = class_key;
        this.startdate = start_date;
        this.weekseq = week_seq;
        this.weekname = week_name;
        this.enddate = end_date;
        this.attandance = attendance;
        this.kind = kind;
        this.fullenddate = full_end_date;
        this.curriculum = curriculum;
        this.planChkYN = planChkYN;
        this.planURL = planURL;
        this.attonline = attonline;
        this.bIs_login_dup = bIs_login_dup;
        this.lec_tcode = lec_tcode;
    }
}

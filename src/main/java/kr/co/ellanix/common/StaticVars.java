/*
 * Process-wide static holder for the signed-in uid, the lists of site, curriculum, lecture, notice
 * and event items, and connection strings. Any code can read or write these fields directly.
 */
package kr.co.ellanix.common;

import java.util.ArrayList;

import kr.co.ellanix.container.CurriculumItem;
import kr.co.ellanix.container.EventItem;
import kr.co.ellanix.container.LectureItem;
import kr.co.ellanix.container.NoticeItem;
import kr.co.ellanix.container.SiteItem;

public class StaticVars {
    public static String uid;

    public static ArrayList<SiteItem> siteItems = new ArrayList<>();
    public static ArrayList<CurriculumItem> curriItems = new ArrayList<>();
    public static ArrayList<LectureItem> lectureItems = new ArrayList<>();
    public static ArrayList<NoticeItem> noticeItems = new ArrayList<>();
    public static ArrayList<EventItem> eventItems = new ArrayList<>();

    public static String cdeIp = "";
    public static String smPort = "";
    public static String rdpPort = "";
    public static String userID = "";
    public static String userPW = "";

    /**
     * Empties the four content lists in place, so references already handed out stay valid;
     * siteItems, uid and the connection strings keep their values.
     */
    public static void clearStaticVars() {
        curriItems.clear();
        lectureItems.clear();
        noticeItems.clear();
        eventItems.clear();
    }
}

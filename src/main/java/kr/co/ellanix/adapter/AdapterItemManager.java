/*
 * Copies parsed server records into the shared lists held in StaticVars. Each public Add method
 * clears its list, then appends one new item per record through a private helper that passes the
 * record's fields on in order. Because the list is cleared first, calling an Add method twice with
 * the same response leaves one copy, and an empty input leaves the list empty. A null input throws
 * NullPointerException from the loop. Readers of StaticVars see whatever the last Add call left
 * there.
 */
package kr.co.ellanix.adapter;

import java.util.List;

import kr.co.ellanix.common.StaticVars;
import kr.co.ellanix.container.CurriculumInfo;
import kr.co.ellanix.container.CurriculumItem;
import kr.co.ellanix.container.Event;
import kr.co.ellanix.container.EventItem;
import kr.co.ellanix.container.LectureInfo;
import kr.co.ellanix.container.LectureItem;
import kr.co.ellanix.container.NoticeInfo;
import kr.co.ellanix.container.NoticeItem;
import kr.co.ellanix.container.SiteItem;
import kr.co.ellanix.container.WeekInfo;

public class AdapterItemManager {
	//SiteItem
	private static void site_addlist(String site, String url){
		SiteItem siteItem = new SiteItem();
		siteItem.setSite(site, url);
		StaticVars.siteItems.add(siteItem);
	}
	
	//curriculum
	private static void curri_addlist(String classkey, String weekseq, String weekname, String attandance, 
			String kind, String startdate, String enddate, String fullenddate, List<WeekInfo> curriculum, String planChkYN,
			String planURL, String attonline, String bIs_login_dup, String lec_tcode){
		CurriculumItem curriItem = new CurriculumItem();
		// Arguments are positional in setCurriculum's order; swapping two String parameters would
		// still compile but put fields in the wrong place, so keep this call aligned with that
		// signature.
		curriItem.setCurriculum(classkey, weekseq, weekname, attandance, kind, startdate, enddate, fullenddate, curriculum, planChkYN, planURL,attonline, bIs_login_dup, lec_tcode);
		StaticVars.curriItems.add(curriItem);
	}
	
	public static void AddCurriculum(List<CurriculumInfo> curriList){
		StaticVars.curriItems.clear();
		// Example: a response with 3 records leaves StaticVars.curriItems holding exactly those 3
		// items in response order, whatever it held before.
		for(CurriculumInfo dr : curriList){
			curri_addlist(dr.classkey, dr.weekseq, dr.weekname, dr.attandance,dr.kind, dr.startdate, dr.enddate, dr.fullenddate, dr.curriculum, dr.planChkYN,dr.planURL,
					dr.attonline,dr.bIs_login_dup, dr.lec_tcode);
		}
	}
	
	//LectureInfo
	private static void lec_addlist(String part, String page, String subject, String readflag, String movieurl, String htmlurl,
			String progress, String pagestudytime, String pagetotaltime, String kind, String part_open_yn){
		LectureItem lecItem = new LectureItem();
		lecItem.setLecture(part, page, subject, readflag, movieurl, htmlurl, progress, pagestudytime, pagetotaltime, kind, part_open_yn);
		StaticVars.lectureItems.add(lecItem);
	}
	
	public static void AddLecture(List<LectureInfo> lecList){
		StaticVars.lectureItems.clear();
		for(LectureInfo dr : lecList){
			lec_addlist(dr.part, dr.page, dr.subject, dr.readflag, dr.movieurl, dr.htmlurl, dr.progress, dr.pagestudytime, dr.pagetotaltime, dr.kind, dr.part_open_yn);
		}
	}
	
	//NoticeItem
	private static void notice_addlist(String noticeKey, String noticeSubject){
		NoticeItem NoticeItem = new NoticeItem();
		NoticeItem.setNotice(noticeKey, noticeSubject);
		StaticVars.noticeItems.add(NoticeItem);
	}
	
	public static void AddNotice(List<NoticeInfo> noticeList){
		StaticVars.noticeItems.clear();
		for(NoticeInfo dr : noticeList){
			// Server field names differ from item names: brd_idx becomes the notice key and
			// brd_subject the subject.
			notice_addlist(dr.brd_idx, dr.brd_subject);
		}
	}

	//EventItem
	private static void event_addlist(String evtIdx, String evtUrl, String evtImgUrl, String evtTel){
		EventItem eventItem = new EventItem();
		eventItem.setEvent(evtIdx, evtUrl, evtImgUrl, evtTel);
		StaticVars.eventItems.add(eventItem);
	}
	
	public static void AddEvent(List<Event> eventList){
		StaticVars.eventItems.clear();
		for(Event dr : eventList){
			event_addlist(dr.evt_idx, dr.evt_url, dr.evt_img_url, dr.evt_tel);
		}
	}
}

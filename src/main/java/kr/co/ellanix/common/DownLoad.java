package kr.co.ellanix.common;

/**
 * A lecture file download; MyLectureActivity only cancels it.
 */
public class DownLoad {
	private volatile boolean cancelled = false;

	public void drm_download_cancel() {
		cancelled = true;
	}
}

package kr.co.ellanix.common;

import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import kr.co.ellanix.adapter.HttpHelper;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

/**
 * A lecture file download: fetches the URL the server gave (play_download.asp) into the file, in the
 * app's session, on its own thread; progress and the end are reported on the handler's thread.
 * MyLectureActivity cancels it from its dialog; a cancelled or failed download leaves no file.
 */
public class DownLoad implements Runnable {
	public interface Listener {
		void onProgress(long done, long total);

		void onDone(boolean ok);
	}

	/**
	 * volatile: set from the UI thread, read by the download thread.
	 */
	private volatile boolean cancelled = false;
	private final String url;
	private final File file;
	private final Handler handler;
	private final Listener listener;

	public DownLoad(String url, File file, Handler handler, Listener listener) {
		this.url = url;
		this.file = file;
		this.handler = handler;
		this.listener = listener;
		// The constructor starts the download, so callbacks can be posted as soon as the object
		// exists; the fields are set before start, so the thread sees them.
		new Thread(this, "download").start();
	}

	public void run() {
		boolean ok = false;
		try {
			HttpResponse response = new HttpHelper().requestGet(url);
			HttpEntity entity = response.getEntity();
			// Negative when the server sends no length; onProgress then gets that negative total.
			final long total = entity.getContentLength();
			file.getParentFile().mkdirs();
			try (InputStream in = entity.getContent(); OutputStream out = new FileOutputStream(file)) {
				byte[] buf = new byte[8192];
				long done = 0;
				// cancel is checked between reads, so a blocked read finishes before the loop
				// stops.
				for (int n; !cancelled && (n = in.read(buf)) > 0;) {
					out.write(buf, 0, n);
					// now is a final copy for the lambda; done keeps counting.
					final long now = done += n;
					handler.post(() -> listener.onProgress(now, total));
				}
			}
			// The status is checked only after the body is written, so a non-200 body is written
			// and then deleted below.
			ok = response.getStatusLine().getStatusCode() == 200;
		} catch (Exception e) {
			Util.debug("download: " + e);
		}
		final boolean result = ok;
		// Posted after every onProgress, so onDone is always the last callback, and deletion
		// happens on the handler's thread.
		handler.post(() -> {
			// cancelled is read again here: a cancel that came after the loop still removes the
			// file.
			if (!result || cancelled) {
				file.delete();
			}
			listener.onDone(result && !cancelled);
		});
	}

	public void drm_download_cancel() {
		cancelled = true;
	}
}

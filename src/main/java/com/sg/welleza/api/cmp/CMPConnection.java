package com.sg.welleza.api.cmp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The CMP transport over HTTP (RFC 4210 5.1.3 / RFC 6712): each message is POSTed to the CA as
 * application/pkixcmp and the reply body is the CA's message. connect() and close() mark the span in
 * which a command may send.
 */
public class CMPConnection {

	public static final String CONTENT_TYPE = "application/pkixcmp";

	/** connect and read timeout in milliseconds */
	private static final int TIMEOUT = 30000;

	private final URL url;
	/**
	 * Only a flag: connect() opens no socket, and each sendAndReceive opens and drops its own HTTP
	 * connection.
	 */
	private boolean connected = false;

	/**
	 * @param url the CA's CMP address, e.g. http://ca.example:8829/cmp
	 */
	public CMPConnection(String url) throws IOException {
		this.url = new URL(url);
	}

	public void connect() throws IOException {
		connected = true;
	}

	public void close() {
		connected = false;
	}

	public byte[] sendAndReceive(byte[] message) throws IOException {
		if (!connected) throw new IOException("CMP connection is not connected");
		HttpURLConnection http = (HttpURLConnection) url.openConnection();
		try {
			http.setConnectTimeout(TIMEOUT);
			http.setReadTimeout(TIMEOUT);
			http.setDoOutput(true);
			http.setRequestMethod("POST");
			http.setRequestProperty("Content-Type", CONTENT_TYPE);
			// Sends a Content-Length instead of chunked transfer, so exactly message.length bytes
			// must be written.
			http.setFixedLengthStreamingMode(message.length);
			OutputStream out = http.getOutputStream();
			out.write(message);
			out.close();
			// Any status but 200 fails, other 2xx codes included; getResponseCode also waits for
			// the reply.
			if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("CMP server answered " + http.getResponseCode() + " " + http.getResponseMessage());
			}
			InputStream in = http.getInputStream();
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0; ) bout.write(buf, 0, n);
			in.close();
			return bout.toByteArray();
		} finally {
			http.disconnect();
		}
	}
}

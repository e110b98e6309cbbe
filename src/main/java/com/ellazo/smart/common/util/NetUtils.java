/*
 * Sends one typed message over a new TCP socket per call, closing the socket in a finally block. A
 * NetMessageGenerator is given the type and a single data message built from the string, and its
 * encoded bytes are written. The receiving variant then reads a header, reads the body length it
 * reports, and returns the first data message's content as a string.
 */
package com.ellazo.smart.common.util;

import com.ellazo.smart.common.net.NetHeader;
import com.ellazo.smart.common.net.NetHeaderFactory;
import com.ellazo.smart.common.net.NetMessageFactory;
import com.ellazo.smart.common.net.NetMessageGenerator;
import com.ellazo.smart.common.net.data.DataMessage;
import com.ellazo.smart.common.net.data.DataMessageGenerator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

public class NetUtils {

	/**
	 * 		host 정보를 갖고 있는 서버에 어떠한 데이터가 포함된 NetMessage 를 전송한다.
	 * @param host
	 * @param port
	 * @param messageType
	 * @param data
	 * @throws IOException
	 */
	public static void sendNetMessage(String host, int port, int messageType, String data) throws IOException {
		Socket socket = null;
		try {
			socket = new Socket(host, port);

			NetMessageGenerator netMessageGenerator = new NetMessageGenerator();
			netMessageGenerator.setType(messageType);
			netMessageGenerator.addDataMessage(DataMessageGenerator.generate(data));

			socket.getOutputStream().write(netMessageGenerator.generateEncode());

			try {
				// Keeps the connection open for two seconds after writing; an interrupt ends the
				// wait early and is ignored.
				Thread.sleep(2000);
			} catch (InterruptedException e2) {
			}
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}

	}

	/**
	 * 		어떠한 데이터가 포함된 NetMessage 를 전송하고, 응답 데이터를 받는다.
	 * @param host
	 * @param port
	 * @param messageType
	 * @param data
	 * @return
	 * @throws IOException
	 */
	public static String sendAndReceiveNetMessage(String host, int port, int messageType, String data) throws IOException {
		Socket socket = null;
		String ret = null;
		try {
			socket = new Socket(host, port);

			NetMessageGenerator netMessageGenerator = new NetMessageGenerator();
			netMessageGenerator.setType(messageType);
			netMessageGenerator.addDataMessage(DataMessageGenerator.generate(data));

			InputStream is = socket.getInputStream();
			socket.getOutputStream().write(netMessageGenerator.generateEncode());

			// The header comes first on the stream, and its length says how many body bytes
			// follow.
			NetHeader netHeader = NetHeaderFactory.getInstance().getNetHeader(is);
			int length = netHeader.getLength();
			if (length < 0) {
				throw new IOException("received data size is invalid !");
			}

			byte[] buffer = readBytes(is, length);

			// A short stream yields a smaller array, e.g. length 100 with 60 bytes before end of
			// stream gives 60 and fails here.
			if (buffer.length != length) {
				throw new IOException("received data size is mismatched !");
			}

			// Only the first data message is used, decoded with the platform default charset.
			DataMessage dataMessage = (DataMessage) NetMessageFactory.getInstance().getNetMessage(netHeader, buffer)
					.getDataMessage().get(0);

			ret = new String(dataMessage.getContentBytes());
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}

		return ret;
	}

	/**
	 * Reads at most length bytes in chunks of up to 8192, e.g. 20000 as 8192, 8192 and 3616 when
	 * each read is filled; length 0 returns an empty array.
	 */
	private static byte[] readBytes(InputStream is, int length) throws IOException {
		byte[] chunk = new byte[8192];
		ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(length, chunk.length));
		int remaining = length;
		while (remaining > 0) {
			int read = is.read(chunk, 0, Math.min(remaining, chunk.length));
			if (read == -1) {
				break;
			}
			bos.write(chunk, 0, read);
			remaining -= read;
		}
		return bos.toByteArray();
	}

	public static void main(String[] args) throws IOException {
		String result = NetUtils.sendAndReceiveNetMessage("localhost", 9014, 23, "shutdown");
		System.out.println("RESULT: " + result);
	}

}

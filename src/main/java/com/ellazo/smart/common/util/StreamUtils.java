package com.ellazo.smart.common.util;

import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {
	
	/**
	 * 입력 스트림을 읽어서 주어진 배열에 채워넣는다.
	 * @param in 입력 스트림
	 * @param buf 작업 버퍼
	 * @param count 읽기 길이
	 * @return 실제 읽은 길이
	 * @throws IOException
	 */
	public static int read(InputStream in, byte[] buf, int count) throws IOException
	{
		if(buf.length < count) {
			throw new IllegalArgumentException("buffer length is too short!!");
		}
		int sum = 0;
		int read;
		while(true) {
			// Once sum reaches count, the requested length is 0 and read returns 0, which ends the
			// loop; a count of 0 returns 0 at once.
			read = in.read(buf, sum, count-sum);
			if(read <= 0) break;
			sum += read;
		}
		// Less than count means the stream ended early.
		return sum;
	}

	public static int fillBuffer(InputStream in, byte[] buf) throws IOException
	{
		int sum = 0;
		int read;
		while(true) {
			// Stops on a full buffer or end of stream.
			read = in.read(buf, sum, buf.length-sum);
			if(read <= 0) break;
			sum += read;
		}
		return sum;
	}
}

/*
 * Reads a file into a String, either decoded with a given charset or with line breaks dropped, or
 * into a byte array, and writes a String or byte array to a file. Streams opened here are closed
 * in finally blocks, so they are released even when reading or writing throws.
 */
package com.sg.welleza.common.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;

/**
 * 此类实现文件的读取和写入。
 */

public class FileUtils {
	/**
	 * 按字符集读入文件。
	 * @param filePath 文件全路径。
	 * @param charset 字符集。
	 * @return 文件内容；文件不存在或为目录时返回 null。
	 * @throws IOException
	 */
	public static String readFile(String filePath, String charset)
	throws IOException {
		File file = new File(filePath);
		// A missing path or a directory returns null instead of throwing, so callers must check
		// for null.
		if (!file.exists() || file.isDirectory()) {
			return null;
		}
		Reader reader = null;
		// The byte length of the file is only an initial capacity hint, since the decoded
		// character count can differ from the byte count.
		StringWriter buffer = new StringWriter((int) file.length());
		char[] charBuffer = new char[1024];
		int readBytes = 0;
		try {
			// An unsupported charset name throws before reader is assigned, so the finally block
			// has nothing to close.
			reader = new InputStreamReader(new FileInputStream(file), charset);
			// 读取文件内容。
			while ((readBytes = reader.read(charBuffer)) > 0) {
				buffer.write(charBuffer, 0, readBytes);
			}
			buffer.flush();
			// 得到文件内容。
			return buffer.toString();
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
	}

	/**
	 * 读入文件的全部字节。
	 * @param filePath 文件全路径。
	 * @return 文件内容。
	 * @throws IOException
	 */
	public static byte[] readFile(String filePath)
	throws IOException {
		InputStream in = null;
		try {
			in = new FileInputStream(filePath);
			// This method opens and closes the stream itself, while readFile(InputStream) leaves
			// closing to its caller.
			return readFile(in);
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}

	/**
	 * 根据文件输入流读取文件内容。
	 * @param in 文件输入流。
	 * @return 读到的全部字节。
	 * @throws IOException
	 */
	public static byte[] readFile(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(10240);
		byte[] bytes = new byte[10240];
		int len;
		// Reads in 10240-byte chunks until read returns -1 at end of stream.
		while ((len = in.read(bytes)) != -1) {
			out.write(bytes, 0, len);
		}
		return out.toByteArray();
	}

	/**
	 * 读文件得到它的字符串（各行直接相连，不保留换行符）.
	 * @param filePathName 文件完整路径.
	 * @return 文件内容.
	 * @throws 若文件不存在，则抛出异常FileNotFoundException,若文件读入异常,则抛出异常IOException
	 */
	public static String readStringFromFileName(
			String filePathName
	) throws FileNotFoundException, IOException {
		BufferedReader br = null;
		StringBuffer sb;
		String tempStr;
		try {
			br = new BufferedReader(new FileReader(filePathName));
			sb = new StringBuffer();
			// readLine strips line terminators, so a file holding "a\nb" yields "ab".
			while ((tempStr = br.readLine()) != null) {
				sb.append(tempStr);
			}
			return sb.toString();
		} catch (FileNotFoundException e) {
			// The rethrown exceptions carry fixed messages in place of the originals.
			throw new FileNotFoundException("Designated file do not exist.");
		} catch (IOException e) {
			throw new IOException("While read a file, input/output error occurred.");
		} finally {
			if (br != null) {
				br.close();
			}
		}
	}

	/**
	 * 将字符串写入文件。
	 * @param str  需写入的String对象。
	 * @param fileNamePath  目标文件的绝对路径和文件名称。
	 * @param isAppend true，在已写入内容的末尾开始写；false，重写。
	 * @throws IOException
	 */
	public static void writeFile(String str, String fileNamePath, boolean isAppend)
	throws IOException {
		BufferedWriter sw = null;
		try {
			// No charset is given, so the platform default encoding is used; with isAppend false
			// any existing content is truncated.
			sw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileNamePath, isAppend)));
			sw.write(str);
		} catch (IOException e) {
			throw e;
		} finally {
			try {
				if (sw != null) {
					sw.close();
				}
			} catch (IOException ioe) {
				// An IOException from close is printed to standard error and not rethrown.
				System.err.println("FileUtils writeFile() FileWriter close IOException. " + ioe.toString());
			}
		}
	}

	/**
	 * 将字节数组写入文件（覆盖原有内容）。
	 */
	public static void writeBytesToFile (byte[] buf, String filename)
	throws IOException {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(filename);
			fos.write(buf);
			// Closing again in the finally block is harmless, because a second close on a
			// FileOutputStream has no effect.
			fos.close();
		} catch (IOException ex) {
			throw new IOException();
		} finally {
			if (fos != null) {
				fos.close();
			}
		}
	}
}

/*
 * Loads whole files as text or bytes and writes strings to files, with each public method opening
 * its own stream and closing it in a finally block. getStringFromFile decodes as EUC_KR and throws
 * on I/O errors, while readFile uses the platform default charset and prints errors to standard
 * error. No state is kept between calls.
 */
package com.ellazo.smart.common.util;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;

public class FileUtils {

	public static String getStringFromFile(String filePath) throws IOException {

		if (null == filePath)
			return null;

		File file = new File(filePath);
		// Returns null for a null path, a missing path or a directory, so only existing regular
		// entries are read.
		if (!(file.exists() && !file.isDirectory()))
			return null;

		// The file length in bytes is only a capacity hint for the decoded text.
		StringWriter string = new StringWriter((int) file.length());
		char[] buffer = new char[1024];
		Reader in = null;
		try {
			in = new InputStreamReader(new FileInputStream(file), "EUC_KR");

			int read = -1;
			while (0 < (read = in.read(buffer))) {
				string.write(buffer, 0, read);
			}
			string.flush();
			return string.toString();
		} finally {
			// Close failures are swallowed so they cannot replace the returned string or an
			// exception already in flight.
			try {
				if (null != in)
					in.close();
			} catch (IOException e1) {
			}
		}
	}

	/**
	 * Any exception while opening or reading leaves ret null, so null signals failure while an
	 * empty file yields an empty array.
	 */
	public static byte[] getBytesFromFile(String path) {
		InputStream is = null;
		byte[] ret = null;

		try {
			is = new FileInputStream(path);
			ret = readBtyesFromStream(is);
		} catch (Exception e) {
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}
		return ret;
	}

	/**
	 * Copies the stream to its end in 10240-byte chunks and leaves closing it to the caller.
	 */
	private static byte[] readBtyesFromStream(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream(10240);
		byte[] buffer = new byte[10240];

		int len = -1;
		while (-1 != (len = is.read(buffer))) {
			bos.write(buffer, 0, len);
		}
		return bos.toByteArray();
	}

    /**
     * Loops while available() reports bytes, decoding each chunk separately; on IOException the
     * text gathered so far is returned, empty if the file never opened.
     */
    public static String readFile( String url )
    {
        StringBuffer strBuf = new StringBuffer();
        FileInputStream fin = null;

        try
        {
        	fin = new FileInputStream ( url );

            do
            {
                int iAvail = fin.available();

                if ( iAvail <= 0 )
                {
                    break;
                }

                byte byBuffer[] = new byte[iAvail];

                if ( fin.read ( byBuffer ) == -1 )
                {
                    break;
                }

                strBuf.append ( new String( byBuffer ) );
            }
            while ( true );

        }
        catch ( IOException ex )
        {
            System.err.println ( "FileUtils readFile() IOException. " + ex.toString() );
        }
        finally
        {
        	if ( fin != null )
        	{
	        	try
	        	{
	        		fin.close();
	            }
	            catch  ( IOException ex )
	            {
	                System.err.println ( "FileUtils readFile() FileInputStream close IOException. " + ex.toString() );
	            }
        	}
        }

        return strBuf.toString();
    }

	/**
	 * withAppend true adds to an existing file and false truncates it; open or write failures are
	 * rethrown.
	 */
	public static void writeFile(String s, String fileName, boolean withAppend) throws IOException {
		BufferedWriter bw = null;

		try
		{
		    bw = new BufferedWriter ( new OutputStreamWriter (  new FileOutputStream ( fileName, withAppend ) ) );
		    bw.write ( s );
		}
		catch ( IOException ex )
		{
		    throw ex;
		}
		finally
		{
			if ( bw != null )
			{
				try
				{
		            bw.close();
		        }
		        catch ( IOException ex )
		        {
		            System.err.println ( "FileUtils writeFile() FileWriter close IOException. " + ex.toString() );
		        }
			}
		}
	}
}

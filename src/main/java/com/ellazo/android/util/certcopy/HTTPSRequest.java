/*
 * Sends form-encoded POST requests to a relay server over HTTPS and returns the response body as
 * text. Each public request method follows the same order on the shared instance. First init opens
 * a fresh connection and empties the parameter list. Then setData queues name/value pairs, connect
 * writes them as the body, and receive reads the reply. Finally disconnect runs in a finally
 * block. Because the connection and parameter list are fields of one shared instance, a request
 * must finish before the next one calls init.
 */
package com.ellazo.android.util.certcopy;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.message.BasicNameValuePair;

public class HTTPSRequest {

	private HttpsURLConnection connection = null;

	private List<BasicNameValuePair> data = new ArrayList<BasicNameValuePair>();

	/**
	 * Created lazily on the first getInstance call and reused afterwards.
	 */
	static private HTTPSRequest instance;
	
	static public HTTPSRequest getInstance() {
		if (instance == null) {
			instance = new HTTPSRequest();
		}
		
		return instance;
	}
	  
	/**
	 * Sends the relay ID, data and error code but discards the reply body, so only a failure
	 * surfaces, as a ResponseException.
	 */
	public void connect(String servicePath, String relayID, String data, String errorCode) throws ResponseException {

		init(servicePath);
		setData(Conts.RELAY_ID, 	relayID);
		setData(Conts.RELAY_CONTENT, 	data);
		setData(Conts.RELAY_ERROR_CODE, errorCode);

		try {
			connect(this.data);
			receive();

		} catch(ResponseException e) {
			throw e;
			
		} finally {
			disconnect();
		}
	}

	public String reqRelayAuthCode(String servicePath) throws ResponseException {
		init(servicePath);

		try {
			// Passing null skips writing any request body, so this POST carries no parameters.
			connect(null);
			return receive();

		} catch(ResponseException e) {
			throw e;
		
		} finally {
			disconnect();
		}
	}

	public String reqRelayCert(String servicePath, String relayID) throws ResponseException {

		init(servicePath);
		// The relayID argument is sent under the authcode parameter name.
		setData(Conts.AUTHCODE, relayID);

		try {
			connect(this.data);
			return receive();
		} catch(ResponseException e) {
			throw e;

		} finally {
			disconnect();
		}
	}
	
	public String sendRelayCertOk(String servicePath, String hash) throws ResponseException {

		init(servicePath);
		setData("hash", hash);

		try {
			connect(this.data);
			return receive();

		} catch(ResponseException e) {
			throw e;

		} finally {
			disconnect();
		}
	}
	
	public String sendRelayCert(String servicePath, String authCode, String signature, String certificate, String pkcs12) throws ResponseException {

		init(servicePath);
		setData("authcode", authCode);
		setData("signature", signature);
		setData("certificate", certificate);
		setData("pkcs12", pkcs12);

		try {
			connect(this.data);
			return receive();

		} catch(ResponseException e) {
			throw e;

		} finally {
			disconnect();
		}
	}

	
	private void setData(String key, String value) {
		data.add(new BasicNameValuePair(key, value));
	}

	private void init(String servicePath) throws ResponseException {
	
		if (!servicePath.startsWith("https://")) {
			throw new ResponseException("Not https URL : " + servicePath);
		}
		 
		URL url = null;
		 
		try {
			url = new URL(servicePath);
		} catch (MalformedURLException e) {
			throw new ResponseException(e.getMessage());
		}
		
		try {
			connection = (HttpsURLConnection)url.openConnection();
		} catch (IOException e) {
			throw new ResponseException(e.getMessage());
		}
		
		try {
			connection.setRequestMethod("POST"); 

			connection.setDoOutput(true); 
			connection.setDoInput(true); 
			connection.setUseCaches(false); 
			connection.setDefaultUseCaches(false);

			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("charset","UTF-8");
			// Both connecting and reading time out after 1000 milliseconds.
			connection.setConnectTimeout(1000);
			connection.setReadTimeout(1000);
			
		} catch (ProtocolException e) {
			throw new ResponseException(e.getMessage());
		}
		
		// Parameters from the previous request are cleared here, so setData must be called after
		// init, not before.
		data.clear();
	}

	private void connect(List<BasicNameValuePair> data) throws ResponseException {

		try {
			// The body can be written before connect because getOutputStream opens the connection
			// itself, and the later connect call then has no further effect.
			if (data != null) {
				OutputStream os = connection.getOutputStream();
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
				writer.write(getURLQuery(data)); 
			 
				writer.flush();
				writer.close();
				os.close();
			}
			connection.connect();
			
		} catch (Exception e) {
			throw new ResponseException("connect fail [" + e.getMessage() + "]");
		}
	}

	private String receive() throws ResponseException {
		StringBuilder response = null;

		if (connection == null) {
			throw new ResponseException("connection is null");
		}
		
		try {
			response = new StringBuilder();
			
			int responseCode = connection.getResponseCode();
			// Any status other than 200 yields null rather than an exception, so callers must
			// check for null.
			if (responseCode == HttpsURLConnection.HTTP_OK) {
				BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				while (true) {
					String line = in.readLine();

					if (line == null)
						break;

					// Every line, including the last, gets a newline appended, so a body of OK
					// comes back as OK followed by a newline.
					response.append(line + "\n");
				}
				in.close();
			}
			else {
				return null;
			}

		} catch(UnsupportedEncodingException e) {
			throw new ResponseException(e.getMessage());
		} catch(IOException e) {
			throw new ResponseException(e.getMessage());
		}

		return response.toString();
	}
	
	private void disconnect() throws ResponseException {
		if (connection != null)
			connection.disconnect();
	}
	
	/**
	 * Builds the form body by URL-encoding each name and value as UTF-8 and joining pairs with an
	 * ampersand, e.g. (hash, "a b") and (x, "1") give hash=a+b&x=1.
	 */
	private String getURLQuery(List<BasicNameValuePair> params) {
		StringBuilder result = new StringBuilder();
		boolean first = true;
		 
		for(BasicNameValuePair pair : params)
		{
			if(first)
				first=false;
			else
				result.append("&");
		 
			try {
				result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
				result.append("=");
				result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		 
		return result.toString();
	}
	
	
	/**
	 * Reads a stream line by line into a string with a newline after each line, returning null if
	 * reading fails.
	 */
	private static String getResponse(InputStream is)
	{
		BufferedReader br = null;
		
		try 
		{
			StringBuffer sb = new StringBuffer(10240);
			
			br = new BufferedReader(new InputStreamReader(is));
			
			while (true) 
			{
				String data = br.readLine();
				if (data == null)
					break;
				sb.append(data + "\n");
			
			}
			
			br.close();
			
			return sb.toString();
		}
		catch (Exception e) 
		{
			if(br != null)
			try {
				br.close();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			return null;
		}
		finally
		{
			if(br != null)
				try {
					br.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
	}
	
}

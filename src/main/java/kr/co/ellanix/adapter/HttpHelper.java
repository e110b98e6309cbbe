/*
 * Sends GET and form-encoded POST requests through one static Apache HttpClient shared by all
 * instances, and keeps login state in step with the server's cookies. The static block configures
 * HTTP/1.1, UTF-8, ten-second timeouts and browser-style cookies. When CUser.mno is non-empty, it
 * also seeds the client's cookie store from CUser. Every response goes through execute, which
 * copies selected cookies back into CUser fields and hands all stored cookies to the WebView
 * CookieManager.
 */
package kr.co.ellanix.adapter;

import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kr.co.ellanix.common.CUser;
import kr.co.ellanix.common.Util;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public class HttpHelper {

  private static final int POST_TYPE = 1;
  private static final int GET_TYPE = 2;

  public final static String HTTP_RESPONSE = "HTTP_RESPONSE";
  public final static String HTTP_RESPONSE_ERROR = "HTTP_RESPONSE_ERROR";

  public final static String MIME_TEXT_PLAIN = "text/plain";
  public final static String MIME_FORM_ENCODED = "application/x-www-form-urlencoded";

  /**
   * Static and final, so its cookie store and connection pool are shared by every HttpHelper and
   * cannot be replaced after shutdown.
   */
  public final static DefaultHttpClient client;

  CookieManager cookieManager;
  
  static {

    HttpParams params = new BasicHttpParams();
    params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
    params.setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, "UTF-8");
    params.setParameter(CoreProtocolPNames.USER_AGENT, "Apache-HttpClient/Android");


    // Both the connect and read timeouts are 1000 * 10 = 10000 ms.
    params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, new Integer(1000 * 10));
    params.setParameter(CoreConnectionPNames.SO_TIMEOUT, new Integer(1000 * 10));
    params.setParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, false);
    params.setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);

    // Create and initialize scheme registry
    SchemeRegistry schemeRegistry = new SchemeRegistry();
    schemeRegistry.register
      (new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
    schemeRegistry.register
      (new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

    //Create the thread-safe connection manager
    ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

    // The thread-safe connection manager lets requests from several threads share this single
    // client.
    client = new DefaultHttpClient( cm, params );
    //로그인 상태이면 쿠키를 생성
    if ( !CUser.mno.equals("") ) {
      // This runs once, when the class is first loaded. A later login reaches the store only
      // through cookies the server sends or through updateCookies.
      BasicClientCookie newCookie = new BasicClientCookie("COOKIENAME", CUser.username );
      newCookie.setDomain("lms.example");
      newCookie.setPath("/");
      client.getCookieStore().addCookie(newCookie);

      BasicClientCookie newCookie2 = new BasicClientCookie("COOKIEUID", CUser.userid );
      newCookie2.setDomain("lms.example");
      newCookie2.setPath("/");
      client.getCookieStore().addCookie(newCookie2);

      BasicClientCookie newCookie3 = new BasicClientCookie("COOKIEIDX", CUser.mno );
      newCookie3.setDomain("lms.example");
      newCookie3.setPath("/");
      client.getCookieStore().addCookie(newCookie3);

    }

  }

  /**
   * Shuts down the pool of the shared static client, so every HttpHelper instance loses its
   * connections.
   */
  public void shutdownConnectionManager() {
    client.getConnectionManager().shutdown();
  }

  public void clearCookie() {
    client.getCookieStore().clear();
  }

  public HttpResponse requestGet( String url ) throws ClientProtocolException, IOException {
    return httpRequest( null, url, null, GET_TYPE );
  }

  public HttpResponse requestPost( String url, Map<String, String> params ) throws ClientProtocolException, IOException {
    return httpRequest( MIME_FORM_ENCODED, url, params, POST_TYPE);
  }

  /**
   * Builds the request for the given type and hands it to execute. A null or empty params map
   * sends a POST with no body, and a type other than POST_TYPE or GET_TYPE returns null.
   */
  private HttpResponse httpRequest( String mimeType, String url, Map<String, String> params, int type ) throws ClientProtocolException, IOException {

    HttpPost httpPost = null;
    HttpGet httpGet = null;
    ArrayList<BasicNameValuePair> postparams = null;

    if ( type == POST_TYPE ) {

	    httpPost = new HttpPost(url);

	    if ( params != null && params.size() > 0 ) {
	      postparams = new ArrayList<BasicNameValuePair>();
	      for (Map.Entry<String, String> entry : params.entrySet()) {
		        String key	= entry.getKey();
		        String value	= entry.getValue();
		        postparams.add(new BasicNameValuePair(key, value));
	      }

	    }

	    if ( postparams != null ) {
	      try {
		        // Uses UTF-8 form encoding; for example {name=a b} becomes the body "name=a+b".
		        httpPost.setEntity( new UrlEncodedFormEntity(postparams, HTTP.UTF_8 ) );
	      } catch (UnsupportedEncodingException e) {
		        // The checked encoding exception is rethrown unchecked, so the method's signature
		        // stays limited to the HTTP exceptions.
		        throw new RuntimeException("Error peforming HTTP request: " + e.getMessage(), e);
	      }
	    }
    } else if ( type == GET_TYPE ) {
	    httpGet = new HttpGet( url );
    }

    if ( type == POST_TYPE )
      return execute( httpPost );
    else if ( type == GET_TYPE )
      return execute( httpGet );

    return null;
  }

  /**
   * synchronized locks only this instance, so two HttpHelper objects can still run execute at the
   * same time against the shared client and the CUser fields.
   */
  private synchronized HttpResponse execute( HttpRequestBase request ) throws ClientProtocolException, IOException {

    HttpResponse response = client.execute( request );

    // Reads the whole cookie store, which includes cookies kept from earlier responses as well as
    // this one.
    List<Cookie> cookies = getCookies();
    cookieManager = CookieManager.getInstance();
    CookieSyncManager.getInstance().startSync();

    // CUser.cookie ends up holding the value of the last cookie in the store; with cookies A=1
    // then B=2 it becomes "2". An empty store leaves it unchanged.
    for ( Iterator<Cookie> iterator = cookies.iterator(); iterator.hasNext(); ) {
      CUser.cookie = iterator.next().getValue();
    }

    for ( Cookie cookie : cookies ) {
      // Rebuilt as a Set-Cookie style string so the WebView cookie store receives the same name,
      // value, path and domain.
      String cookieString = cookie.getName() + "=" + cookie.getValue() + "; path="
			    + cookie.getPath() + "; domain=" + cookie.getDomain();
      Util.debug( cookie.getName() + "; path=" + cookie.getPath() + "; domain=" + cookie.getDomain() );

      // The three identity cookies are URL-decoded before being stored in CUser, while the auth
      // cookie is copied as is.
      if ( cookie.getName().equals( "COOKIENAME" ) ) {
	      CUser.username = URLDecoder.decode( cookie.getValue() );
      }

      if ( cookie.getName().equals( "COOKIEUID" ) ) {
	      CUser.userid = URLDecoder.decode( cookie.getValue() );
      }

      if ( cookie.getName().equals( "COOKIEIDX" ) ) {
	      CUser.mno = URLDecoder.decode( cookie.getValue() );
      }

      if ( cookie.getName().equals( "COOKIEUSERAUTH" ) ) {
	      CUser.userAuth = cookie.getValue();
      }
      cookieManager.setCookie( cookie.getDomain(), cookieString );
      // Syncs after each cookie so the WebView store is written out without waiting for the
      // periodic sync.
      CookieSyncManager.getInstance().sync();

    }

    return response;
  }

  public List<Cookie> getCookies() {
    return client.getCookieStore().getCookies();
  }

  /**
   * Adds a cookie on the fixed domain and the root path; an existing cookie with the same name,
   * domain and path is replaced.
   */
  public void updateCookies( String key, String value ) {
    CookieStore cookiestore = client.getCookieStore();
    BasicClientCookie newCookie = new BasicClientCookie(key, value);
    newCookie.setDomain("lms.example");
    newCookie.setPath("/");
    cookiestore.addCookie(newCookie);
  }



}

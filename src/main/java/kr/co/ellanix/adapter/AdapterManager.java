/*
 * Works out each request's URL and expected JSON type from its Api id. It then runs an
 * AsyncSender, built with the shared HttpHelper and ObjectMapper, on a cached thread pool, so
 * request() returns at once and the network work happens off the caller's thread. Constructing it
 * resets the static base URL to Constants.baseUrl.
 */
package kr.co.ellanix.adapter;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kr.co.ellanix.common.Constants;
import kr.co.ellanix.container.AlrimStatus;
import kr.co.ellanix.container.ApiResult;
import kr.co.ellanix.container.CurriculumInfo;
import kr.co.ellanix.container.Download;
import kr.co.ellanix.container.Lecture;
import kr.co.ellanix.container.Main;
import kr.co.ellanix.container.OTInfo;
import kr.co.ellanix.container.PublicCodeInfo;
import kr.co.ellanix.container.Version;

public class AdapterManager extends Api {

	HttpHelper _httpHelper;
	ObjectMapper _objectMapper;
	ExecutorService _threadExecutor;

	public AdapterManager() {
		_httpHelper= new HttpHelper();
		_objectMapper = new ObjectMapper();
		_threadExecutor = Executors.newCachedThreadPool();

		this.setBaseUrl(Constants.baseUrl);
	}

	public void request(Params params) {
		try {
			// URI and type reference are set before queuing because the sender receives these same
			// Params; any failure here, including rejection after close(), is printed and not
			// forwarded.
			params.setUri(getUri(params.getApi()));
			params.setValueTypeRef(getTypeReference(params.getApi()));
			_threadExecutor.execute(new AsyncSender( _httpHelper, _objectMapper, params));
		}
		catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null for an id outside the listed cases; CURRICULUM expects a JSON array of
	 * CurriculumInfo, while SIGN, PLAYSTATUS and the other ApiResult cases share one result shape.
	 */
	private TypeReference<?> getTypeReference(int api) {
		TypeReference<?> typeRef = null;

		switch (api) {
		
		case SIGN: typeRef = new TypeReference<ApiResult>() {}; break;
		case CURRICULUM : typeRef = new TypeReference<List<CurriculumInfo>>() {}; break;
		case LECTURE : typeRef = new TypeReference<Lecture>() {}; break;
		case DOWNLOAD : typeRef = new TypeReference<Download>() {}; break;
		case MAIN : typeRef = new TypeReference<Main>() {}; break;
		case PLAYSTATUS : typeRef = new TypeReference<ApiResult>() {}; break;
		case SIGNOUT : typeRef = new TypeReference<ApiResult>() {}; break;
		case USERIDCHK : typeRef = new TypeReference<ApiResult>() {}; break;
		case VERSION : typeRef = new TypeReference<Version>() {}; break;
		case PUSH : typeRef = new TypeReference<ApiResult>() {}; break;
		case OTINFO : typeRef = new TypeReference<OTInfo>() {}; break;
		case ALRIMSTATUS : typeRef = new TypeReference<AlrimStatus>() {}; break;
		case PROGRESSREG : typeRef = new TypeReference<ApiResult>() {}; break;
		case PUBLICCODE : typeRef = new TypeReference<PublicCodeInfo>() {}; break;
		
		}

		return typeRef;
	}
	
	// VERSION 경로는 전체 URL
	private String getUri(int api) {
		// Example with base B: MAIN becomes B + "main.asp", while VERSION returns its stored
		// absolute URL unchanged.
		if( api == VERSION ) {
			return getPath(api);
		}
		else {
			return getBaseUrl() + getPath(api);
		}
	}
	
	private Map<String, String> toUTF8(Map<String, String> m) {
		Map<String,String> nm = new HashMap<String,String>();
		Iterator<String> it = m.keySet().iterator();
		while ( it.hasNext() ) {
			String key = it.next();		
			nm.put(key, toUTF8(m.get(key)));
		}
		return nm;
	}

	/**
	 * Returns "" when encoding throws, as it does for a null s; for example, "a b&c" encodes to
	 * "a+b%26c".
	 */
	private String toUTF8(String s) {
		String r = null;
		try {
			r = URLEncoder.encode(s, "UTF-8");
		} 
		catch ( Exception e ) {}

		return r == null ? "" : r;
	}

	public void close() {
		if( _threadExecutor != null ) {
			// shutdownNow interrupts senders already running and drops queued ones.
			_threadExecutor.shutdownNow();
		}
	}

	public void shutdownConnectionManager() {
		if( _httpHelper != null ) {
			_httpHelper.shutdownConnectionManager();
		}
	}
	
	

}

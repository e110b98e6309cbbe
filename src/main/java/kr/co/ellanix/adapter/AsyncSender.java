package kr.co.ellanix.adapter;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

import java.io.IOException;

import kr.co.ellanix.common.Util;

/**
 * Posts one request's form fields, reads the JSON reply into the api's type and hands the result
 * back through the Handler. A failure goes to the alert listener (1002 for a failed connection)
 * and the listener gets null.
 */
public class AsyncSender implements Runnable {
	public static final int ERR_NETWORK = 1002;
	public static final int ERR_PARSE = 1003;

	private HttpHelper _httpHelper;
	private ObjectMapper _objectMapper;
	private Params _params;

	public AsyncSender(HttpHelper httpHelper, ObjectMapper objectMapper, Params params) {
		_httpHelper = httpHelper;
		_objectMapper = objectMapper;
		_params = params;
	}

	@Override
	public void run() {
		Object result = null;
		ApiException error = null;
		try {
			// Runs off the UI thread; every result goes back through the Handler.
			HttpResponse response = _httpHelper.requestPost(_params.getUri(), _params.getReqData());
			int status = response.getStatusLine().getStatusCode();
			String body = EntityUtils.toString(response.getEntity(), "UTF-8");
			Util.debug(_params.getUri() + " -> " + status + " " + body);
			// Any status but 200 is an error with the HTTP code and reason; the body is not
			// parsed.
			if (status != 200) {
				error = new ApiException(status, response.getStatusLine().getReasonPhrase());
			} else {
				result = _objectMapper.readValue(body, _params.getValueTypeRef());
			}
		} catch (com.fasterxml.jackson.core.JsonProcessingException e) {
			// JsonProcessingException is an IOException, so this catch must stay before the
			// network one; the reply arrived but didn't fit the type.
			error = new ApiException(ERR_PARSE, e.getOriginalMessage());
		} catch (IOException e) {
			error = new ApiException(ERR_NETWORK, e.getMessage());
		}
		if (error != null) {
			// Posted before the listener's callback, so on the Handler's thread the alert runs
			// first.
			_params.getHandler().post(new AlertCallbackContainer(_params.getAlertListener(), _params.getApi(), _params, error));
		}
		// Posted after errors too, with result null; listeners must accept null.
		_params.getHandler().post(new CallbackContainer(_params.getListener(), _params.getApi(), result));
	}
}

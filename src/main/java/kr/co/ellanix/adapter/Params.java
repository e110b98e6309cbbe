/*
 * Carries one api request to AsyncSender. The constructor fixes the id, form fields, context,
 * listeners and Handler, while the URI and the reply type start null and are set afterwards
 * through their setters. AsyncSender reads the URI, fields, reply type, listeners and Handler on
 * its worker thread.
 */
package kr.co.ellanix.adapter;

import android.content.Context;
import android.os.Handler;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Map;

/**
 * One api request: its id, form fields, caller, listeners and the Handler the reply is posted to.
 * AdapterManager fills in the URI and the reply type.
 */
public class Params {
	private int _api;
	/**
	 * Posted as the request's form fields.
	 */
	private Map<String, String> _reqData;
	private Context _context;
	private OnResponseListener _listener;
	private OnApiAlertListener _alertListener;
	/**
	 * Both the alert callback and the response callback are posted to this Handler's thread.
	 */
	private Handler _handler;
	/**
	 * Null until setUri; AsyncSender posts to it, so it has to be set before the request runs.
	 */
	private String _uri;
	/**
	 * Jackson reads a status-200 reply body into this type; it is null until setValueTypeRef.
	 */
	private TypeReference<?> _valueTypeRef;

	public Params(int api, Map<String, String> reqData, Context context, OnResponseListener listener,
			OnApiAlertListener alertListener, Handler handler) {
		_api = api;
		_reqData = reqData;
		_context = context;
		_listener = listener;
		_alertListener = alertListener;
		_handler = handler;
	}

	public int getApi() {
		return _api;
	}

	public Map<String, String> getReqData() {
		return _reqData;
	}

	public Context getContext() {
		return _context;
	}

	public OnResponseListener getListener() {
		return _listener;
	}

	public OnApiAlertListener getAlertListener() {
		return _alertListener;
	}

	public Handler getHandler() {
		return _handler;
	}

	public String getUri() {
		return _uri;
	}

	public void setUri(String uri) {
		_uri = uri;
	}

	public TypeReference<?> getValueTypeRef() {
		return _valueTypeRef;
	}

	public void setValueTypeRef(TypeReference<?> valueTypeRef) {
		_valueTypeRef = valueTypeRef;
	}
}

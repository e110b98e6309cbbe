package com.sg.welleza.api.builder;

import org.bouncycastle.asn1.cmp.PKIMessage;
import com.sg.welleza.api.cmp.CMPException;
import com.sg.welleza.api.cmp.UserInfo;

import java.util.Map;

/**
 * Builds one kind of CMP request for a user from the command's parameters.
 */
public abstract class CMPMessageBuilder {

	protected UserInfo userInfo;

	public CMPMessageBuilder(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	@SuppressWarnings("rawtypes")
	public abstract PKIMessage buildMessage(Map params) throws CMPException;

	@SuppressWarnings("rawtypes")
	public PKIMessage build(Map params) throws CMPException {
		return buildMessage(params);
	}
}

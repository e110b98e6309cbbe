/*
 * Maps a PKIBody tag to a new request builder for the given user. IR, KUR and KRR share
 * CertRequestBuilder, which is also passed the tag; RR, CONF and GENM each get their own builder.
 * Any other tag throws IllegalArgumentException.
 */
package com.sg.welleza.api.cmp.request;

import com.sg.welleza.api.builder.CMPMessageBuilder;
import com.sg.welleza.api.cmp.PKIMessageType;
import com.sg.welleza.api.cmp.UserInfo;

/**
 * The request builder for a PKIBody tag.
 */
public class MessageFactory implements PKIMessageType {

	public static CMPMessageBuilder create(int bodyType, UserInfo userInfo) {
		switch (bodyType) {
		case IR:
		case KUR:
		case KRR:
			return new CertRequestBuilder(userInfo, bodyType);
		case RR:
			return new RevocationRequestBuilder(userInfo);
		case CONF:
			return new ConfirmBuilder(userInfo);
		case GENM:
			return new GeneralMessageBuilder(userInfo);
		default:
			throw new IllegalArgumentException("No request of body type " + bodyType);
		}
	}
}

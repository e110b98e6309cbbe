package com.sg.welleza.api.cmp;

/**
 * Told the result of a CMP command that succeeded (a Map of certificates, or the issuer certificate).
 */
public interface CMPEventListener {

	/**
	 * May throw CMPException; the type of result depends on the command.
	 */
	void onSuccess(Object result) throws CMPException;
}

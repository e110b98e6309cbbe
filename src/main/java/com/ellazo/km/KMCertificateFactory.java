/*
 * Lazily created singleton that returns certificates from the KeyStore, either by user id and type
 * or by type alone, using the SIGN_CERT and KM_CERT constants.
 */
package com.ellazo.km;

import com.ellazo.log.LogManager;
import com.ellazo.log.Logger;
import com.sg.welleza.api.key.SGCertificate;

public class KMCertificateFactory {

	public static Logger log = LogManager.getInstance().getLogger(KMCertificateFactory.class);
	
	// Singleton
	private static KMCertificateFactory instance = null;
	/**
	 * The store is fetched once, when the single instance is first created.
	 */
	KeyStore store = KeyStore.getInstance();
	
	private KMCertificateFactory() {
		super();
	}
	
	public static synchronized KMCertificateFactory getInstance() {
		if (instance == null)	{
			instance = new KMCertificateFactory();
		}
		return instance;
	}
	
	//인증서 타입 (전자서명)
	public static final int SIGN_CERT = 0;
	//인증서 타입 (KM)
	public static final int KM_CERT = 1;

	/**
	 * 인증서를 KeyStore에서 가져온다.
	 * @param type
	 * KM_CERT 또는 SIGN_CERT
	 */
	public SGCertificate getCertificate(String uid, int type) {
		return store.getCertificate(uid, type);
			 
	}	
	public SGCertificate getCertificate(int type) {
		return store.getCertificate(type);
	}
	
}

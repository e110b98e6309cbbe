package com.sg.welleza.api.key;

import java.security.PrivateKey;

/**
 * Private key abstraction with a type name and password; the constants below are the type names
 * used by the factories.
 */
public interface SGPrivateKey extends SupportKeyIdentification {

	public PrivateKey getPrivateKey ();

	/**
	 * private key의 type
	 *
	 * @return
	 */
	public String getKeyType ();

    /**
     *	private key의 password
     * @return 
     */
    public String getPassword();
    
    /**
     *	private key의 encPassword 설정 여부
     * @return
     */
    public boolean getIsEncPassword();
    
    /**
     *	BIO Key용 Use info
     * @return
     */
    public int getUseType();

    /**
     *	BIO Key용 random
     * @return
     */
    public byte[] getRandom();

    /**
     * private key의 encoded method
     *
     * @return
     */
    public byte[] getEncoded ();

	/**
	 * SGKeyFactory compares upper-cased type names against these values, so they must stay upper
	 * case.
	 */
	public static final String NPKI_TYPE      = "NPKI";

	public static final String EPKI_TYPE      = "EPKI";

	public static final String RAW_TYPE       = "RAW";

	public static final String HSM_TYPE       = "HSM";

	public static final String GPKI_TYPE      = "GPKI";

	public static final String BIO_TYPE       = "BIO";

    /**
     * No SGKeyFactory branch handles SS_TEE, TZ or NFC.
     */
    public static final String SS_TEE_TYPE    = "SS_TEE";
    
    public static final String TZ_TYPE        = "TZ";

    public static final String NFC_TYPE       = "NFC";
    
}

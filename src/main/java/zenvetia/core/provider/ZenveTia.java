/*
 * Registers JCA service entries that map algorithm names to implementation class names, either
 * from this tree or from BouncyCastle's provider package, together with their aliases. The
 * constructor does all registration through add. addProvider installs one instance in
 * java.security.Security when no provider of this name is present. getProviderName gives the name
 * that callers such as X509CRLImpl.verify pass to getInstance.
 */
package zenvetia.core.provider;

import java.security.Provider;
import java.security.Security;

/**
 * The JCA provider "ZenveTia_advance": the tree's own MD5, HAS-160, HMACs, RSA signatures, RSA
 * keys, ARIA and PBE ciphers, and BouncyCastle 1.46 engines for SHA digests, SEED, DESede, AES
 * and the RSA cipher.
 */
public final class ZenveTia extends Provider
{
	private static final String NAME = "ZenveTia_advance";
	/**
	 * These are prefixes for class names only. A provider entry is just a string until a service
	 * is requested, so a wrong class name fails at getInstance, not here.
	 */
	private static final String P = "zenvetia.core.provider.";
	private static final String BC = "org.bouncycastle.jce.provider.";

	/**
	 * Volatile, so a code written by setStatus on one thread is seen by a read on any other
	 * thread.
	 */
	private static volatile String status;

	public ZenveTia()
	{
		// Provider.getVersion and getInfo report this version number and this info string.
		super(NAME, 1.0, "ZenveTia provider: RSA, HMAC, MD5, HAS-160, SHA, SEED, ARIA, DESede, AES, PBE");

		add("MessageDigest", "MD5", P + "md.MD5");
		add("MessageDigest", "HAS160", P + "md.HAS160", "HAS-160");
		add("MessageDigest", "SHA1", BC + "JDKMessageDigest$SHA1", "SHA-1", "SHA");
		add("MessageDigest", "SHA-224", BC + "JDKMessageDigest$SHA224", "SHA224");
		add("MessageDigest", "SHA-256", BC + "JDKMessageDigest$SHA256", "SHA256", "SHA2");
		add("MessageDigest", "SHA-384", BC + "JDKMessageDigest$SHA384", "SHA384");
		add("MessageDigest", "SHA-512", BC + "JDKMessageDigest$SHA512", "SHA512");

		add("Mac", "HMACwithMD5", P + "hmac.HMACwithMD5");
		add("Mac", "HMACwithSHA1", P + "hmac.HMACwithSHA1", "HMACwithSHA-1", "HMACwithSHA", "HMAC/SHA1");
		add("Mac", "HMACwithSHA224", P + "hmac.HMACwithSHA224", "HMACwithSHA-224");
		add("Mac", "HMACwithSHA256", P + "hmac.HMACwithSHA256", "HMACwithSHA-256", "HMACwithSHA2", "HMAC/SHA256");
		add("Mac", "HMACwithSHA384", P + "hmac.HMACwithSHA384", "HMACwithSHA-384");
		add("Mac", "HMACwithSHA512", P + "hmac.HMACwithSHA512", "HMACwithSHA-512");
		add("Mac", "HMACwithHAS160", P + "hmac.HMACwithHAS160", "HMACwithHAS-160");
		add("KeyGenerator", "HMAC", P + "hmac.HMACKeyGenerator");
		add("SecretKeyFactory", "HMAC", P + "hmac.HMACSecretKeyFactory");

		add("KeyGenerator", "ARIA", P + "cipher.ARIAKeyGenerator");
		add("SecretKeyFactory", "ARIA", P + "cipher.ARIASecretKeyFactory");
		add("SecretKeyFactory", "SEED", P + "cipher.RawSecretKeyFactory$SEED");
		add("SecretKeyFactory", "DESede", P + "cipher.RawSecretKeyFactory$DESede");
		add("SecretKeyFactory", "AES256", P + "cipher.RawSecretKeyFactory$AES256");
		add("Cipher", "SEED", P + "cipher.BlockCiphers$SEED");
		add("Cipher", "DESede", P + "cipher.BlockCiphers$DESede");
		// "AES" is only an alias here, so asking this provider for Cipher "AES" resolves to the
		// AES256 entry.
		add("Cipher", "AES256", P + "cipher.BlockCiphers$AES", "AES");
		add("Cipher", "ARIA", P + "cipher.BlockCiphers$ARIA");
		add("AlgorithmParameters", "SEED", BC + "JDKAlgorithmParameters$IVAlgorithmParameters", "SEED/CBC");
		add("AlgorithmParameters", "DESede", BC + "JDKAlgorithmParameters$IVAlgorithmParameters", "DESede/CBC");
		add("AlgorithmParameters", "AES256", BC + "JDKAlgorithmParameters$IVAlgorithmParameters", "AES256/CBC");
		add("AlgorithmParameters", "ARIA", BC + "JDKAlgorithmParameters$IVAlgorithmParameters", "ARIA/CBC");

		add("Cipher", "PBEwithSHA1andSEED-CBC", P + "pbe.PBECipher$SHA1AndSEED");
		add("Cipher", "PBEwithSHA1andSEED-CBC2", P + "pbe.PBECipher$SHA1AndSEED2");
		add("Cipher", "PBEwithMD5andDES-CBC", P + "pbe.PBECipher$MD5AndDES");
		add("Cipher", "PBEwithSHAandDESede-CBC", P + "pbe.PBECipher$SHAAndDESede");
		// All four PBE ciphers share one PKCS#12 parameters class; the other three names are
		// aliases of the first.
		add("AlgorithmParameters", "PBEwithSHA1andSEED-CBC", BC + "JDKAlgorithmParameters$PKCS12PBE",
			"PBEwithSHA1andSEED-CBC2", "PBEwithMD5andDES-CBC", "PBEwithSHAandDESede-CBC");

		// Plain "RSA" gives the PKCS#1 v1.5 padding cipher; OAEP has to be requested by its own
		// name.
		add("Cipher", "RSA", BC + "JCERSACipher$PKCS1v1_5Padding");
		add("Cipher", "RSA-OAEPv2_1", BC + "JCERSACipher$OAEPPadding");
		add("KeyPairGenerator", "RSA", P + "rsa.RSAKeyPairGenerator");
		add("KeyFactory", "RSA", P + "rsa.RSAKeyFactory");
		add("Signature", "MD5withRSA", P + "rsa.RSAwithMD5");
		add("Signature", "SHA1withRSA", P + "rsa.RSAwithSHA1", "SHA-1withRSA", "SHAwithRSA");
		add("Signature", "SHA256withRSA", P + "rsa.RSAwithSHA2", "SHA2withRSA", "SHA-256withRSA");
		add("Signature", "HAS160withRSA", P + "rsa.RSAwithHAS160");
		add("Signature", "RawRSA", P + "rsa.RawRSA", "NONEwithRSA");
		add("Signature", "SHA1withRSASSAv2_1-PSS", P + "rsa.RSASSAwithSHA1");
		add("Signature", "SHA2withRSASSAv2_1-PSS", P + "rsa.RSASSAwithSHA2", "SHA256withRSASSAv2_1-PSS");
		add("Signature", "RSASSA_PKCS1_V1_5withSHA1", P + "rsa.RSASSA_PKCS1_V1_5withSHA1");
		add("Signature", "RSASSA_PKCS1_V1_5withSHA2", P + "rsa.RSASSA_PKCS1_V1_5withSHA2");

		add("CertificateFactory", "X.509", "zenvetia.core.crypto.x509.X509CertificateFactory", "X509");
	}

	/**
	 * Each entry is stored as "type.name" mapped to the class, and each alias as
	 * "Alg.Alias.type.alias" mapped to the name. For example, add("Mac", "HMACwithSHA1", c,
	 * "HMAC/SHA1") stores Mac.HMACwithSHA1 and Alg.Alias.Mac.HMAC/SHA1.
	 */
	private void add(String type, String name, String className, String... aliases)
	{
		put(type + "." + name, className);
		for (String alias : aliases)
			put("Alg.Alias." + type + "." + alias, name);
	}

	/** The provider's name, "ZenveTia_advance". */
	public static String getProviderName()
	{
		return NAME;
	}

	/** Installs the provider in java.security.Security once. */
	public static synchronized void addProvider()
	{
		// Because the method is synchronized, concurrent calls to it add at most one instance.
		// Security.addProvider appends the provider at the lowest preference.
		if (Security.getProvider(NAME) == null)
			Security.addProvider(new ZenveTia());
	}

	/** Records the status code of the last ASN.1 operation ("Status_0002" ok, "Status_0005" error). */
	public static void setStatus(String code)
	{
		status = code;
	}
}

package com.ellazo.security;

import java.security.Provider;
import java.security.Security;
import java.util.Iterator;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The "KICA" provider: BouncyCastle 1.46's certificate factory, certification path builder and
 * validator, cert stores and X509Store/X509StreamParser services under the name the code asks for.
 * BouncyCastle's path builder looks up its helpers under "BC", so creating this provider also
 * makes sure "BC" is BouncyCastle 1.46 (Android registers a build of its own under that name).
 */
public class KICAProvider extends Provider
{
	public static final String PROVIDER_NAME = "KICA";

	public KICAProvider()
	{
		// The version is given as 1.46 to match the BouncyCastle classes it exposes.
		super(PROVIDER_NAME, 1.46, "KICA Security Provider (BouncyCastle 1.46 certificates and certification paths)");
		Provider bc = Security.getProvider(BouncyCastleProvider.PROVIDER_NAME);
		// Any "BC" that is not this BouncyCastleProvider class is replaced, so the path builder's
		// helper lookups reach 1.46.
		if (!(bc instanceof BouncyCastleProvider))
		{
			Security.removeProvider(BouncyCastleProvider.PROVIDER_NAME);
			bc = new BouncyCastleProvider();
			Security.addProvider(bc);
		}
		for (Iterator it = bc.keySet().iterator(); it.hasNext();)
		{
			String key = (String)it.next();
			// Copies the services and their Alg.Alias entries for these six types only. Other
			// BouncyCastle services stay under "BC".
			if (key.matches("(Alg\\.Alias\\.)?(CertificateFactory|CertPathBuilder|CertPathValidator|CertStore|X509Store|X509StreamParser)\\..*"))
			{
				put(key, bc.get(key));
			}
		}
	}
}

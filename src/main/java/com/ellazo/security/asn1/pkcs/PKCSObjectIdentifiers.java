package com.ellazo.security.asn1.pkcs;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cmp.CMPObjectIdentifiers;

/**
 * BouncyCastle's PKCS object identifiers plus the CMP password based MAC (RFC 4210,
 * 1.2.840.113533.7.66.13) under the name ConfirmBuilder uses.
 */
public interface PKCSObjectIdentifiers extends org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
{
	static final ASN1ObjectIdentifier id_PasswordBasedMAC = new ASN1ObjectIdentifier(CMPObjectIdentifiers.passwordBasedMac.getId());
}

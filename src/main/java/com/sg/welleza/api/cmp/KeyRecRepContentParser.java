package com.sg.welleza.api.cmp;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.cmp.CertifiedKeyPair;
import org.bouncycastle.asn1.cmp.KeyRecRepContent;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGPrivateKey;

import java.io.IOException;

/**
 * Reads a krp (KeyRecRepContent): the new signing certificate, the CA certificates and the recovered
 * key-management certificate with its private key, encrypted to the new signing key.
 */
public class KeyRecRepContentParser extends CertRepMessageParser {

	public KeyRecRepContentParser(SGPrivateKey signKey, SGPrivateKey kmKey) {
		super(signKey, kmKey);
	}

	public void parse(ASN1Encodable body) throws IOException, SGException {
		KeyRecRepContent rep = KeyRecRepContent.getInstance(body);
		// One status covers the whole reply and is checked before anything is read.
		checkStatus(rep.getStatus());
		if (rep.getNewSigCert() == null) throw new SGException("cmp.reply.noCertificate");
		certificates.add(rep.getNewSigCert().getDEREncoded());
		if (rep.getCaCerts() != null && rep.getCaCerts().length > 0) caPubs = rep.getCaCerts()[0].getDEREncoded();
		CertifiedKeyPair[] hist = rep.getKeyPairHist();
		// Only the first history entry is read: its certificate follows the signing one, and its
		// private key, opened with the signing key, becomes getKmKeyPair().
		if (hist != null && hist.length > 0) certificates.add(readCertifiedKeyPair(hist[0], signKey));
	}
}

/*
 * Represents an RSA public key as an ASN.1 Sequence of two INTEGERs, modulus then public exponent.
 * Decoding accepts either that bare sequence or a SubjectPublicKeyInfo wrapper around it.
 * getEncoded emits the wrapped X.509 form built from the bare components.
 */
package zenvetia.core.provider.rsa;

import java.math.BigInteger;
import java.security.PublicKey;

import zenvetia.core.crypto.asn1.Asn1Object;
import zenvetia.core.crypto.asn1.Asn1BitString;
import zenvetia.core.crypto.asn1.Asn1Exception;
import zenvetia.core.crypto.asn1.Asn1Integer;
import zenvetia.core.crypto.asn1.Sequence;
import zenvetia.core.crypto.x509.AlgorithmId;
import zenvetia.core.crypto.x509.SubjectPublicKeyInfo;

/**
 * DER 인코딩 형태 RSA Public Key.
 */
public class RSAPublicKey extends Sequence
        implements PublicKey, java.security.interfaces.RSAPublicKey {
    private BigInteger modulus;
    private BigInteger exponent;

    /**
     * RSA Public key 생성.
     *
     * @param modulus  모듈러스.
     * @param exponent public exponent.
     */
    protected RSAPublicKey(BigInteger modulus, BigInteger exponent) {
        super();

        this.modulus = modulus;
        this.exponent = exponent;

        // Component order must match the decoder, which reads the modulus at index 0 and the
        // exponent at index 1.
        addComponent(new Asn1Integer(modulus));
        addComponent(new Asn1Integer(exponent));
    }

    public RSAPublicKey(byte[] enc) throws Asn1Exception {

        try {
        	doDecode(enc);
			// A leading INTEGER marks the bare form. A leading Sequence is taken as the algorithm
			// identifier of a SubjectPublicKeyInfo, whose BIT STRING at index 1 carries the key
			// sequence.
			if(components.elementAt(0) instanceof Asn1Integer) {
				modulus = ((Asn1Integer) components.elementAt(0)).getBigInteger();
				exponent = ((Asn1Integer) components.elementAt(1)).getBigInteger();
			} else if(components.elementAt(0) instanceof Sequence) {
				// SubjectPublicKeyInfo 형태: 키 시퀀스가 bit string 안에 들어 있음
				Sequence seq = (Sequence)Asn1Object.decode((((Asn1BitString)components.elementAt(1)).getBytes()));
				
				modulus = ((Asn1Integer) seq.getComponents().elementAt(0)).getBigInteger();
				exponent = ((Asn1Integer) seq.getComponents().elementAt(1)).getBigInteger();
			}
		} catch(Exception e) {
			// Any exception during decoding, including bad casts and out-of-range indexes, is
			// reported as an Asn1Exception with this one message and without the original cause.
			throw new Asn1Exception("PublicKey decoding fail...");
		}
    }
    
    public RSAPublicKey(byte[] enc, String archiveType)	throws Asn1Exception {
    	this(enc);
    }

    public BigInteger getModulus() {
        return modulus;
    }

    public BigInteger getPublicExponent() {
        return exponent;
    }

    /**
     * Wraps the DER of the two-integer sequence in a SubjectPublicKeyInfo; on failure it prints
     * the trace and returns null.
     */
    public byte[] getEncoded() {
        try {
            SubjectPublicKeyInfo pki =
                    new SubjectPublicKeyInfo(new AlgorithmId("1.2.840.113549.1.1.1", null),
                            super.encode());
            return pki.encode();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public String getAlgorithm() {
        return "RSA";
    }

    public String getFormat() {
        return "X.509";
    }
}

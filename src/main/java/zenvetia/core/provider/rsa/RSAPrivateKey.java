/*
 * Holds an RSA private key as an ASN.1 Sequence in the same nine-INTEGER layout that
 * RSAPrivateCrtKey builds, but stores fields only for n, e, d, p and q and exposes just the
 * modulus and private exponent. The five-argument constructor computes dP, dQ and qInv into the
 * components without keeping them in fields. The byte constructor reads indices 1 to 5 back, and
 * getEncoded wraps the components in a PrivateKeyInfo.
 */
package zenvetia.core.provider.rsa;

import java.math.BigInteger;
import java.security.PrivateKey;

import zenvetia.core.crypto.asn1.Asn1Exception;
import zenvetia.core.crypto.asn1.Asn1Integer;
import zenvetia.core.crypto.asn1.Sequence;
import zenvetia.core.crypto.pkcs.PrivateKeyInfo;
import zenvetia.core.crypto.x509.AlgorithmId;

/**
 * DER 인코딩 형태 RSA Private Key.
 */
public class RSAPrivateKey extends Sequence
        implements PrivateKey,
        java.security.interfaces.RSAPrivateKey {
    /**
     * Shared constant used to form p-1 and q-1 for the CRT exponents.
     */
    private static BigInteger one = BigInteger.valueOf(1);

    private BigInteger modulus;
    private BigInteger privateExponent;
    private BigInteger publicExponent;
    private BigInteger p;
    private BigInteger q;

    /**
     * RSA Private key 생성.
     *
     * @param modulus  모듈러스.
     * @param privateExponent private exponent.
     */
    protected RSAPrivateKey(BigInteger modulus, BigInteger privateExponent) {
        // Sets only these two fields and adds no ASN.1 components.
        super();
        this.modulus = modulus;
        this.privateExponent = privateExponent;
    }

    /**
     * RSA Private key 생성.
     *
     * @param modulus  모듈러스.
     * @param publicExponent  public exponent. e
     * @param privateExponent private exponent.
     */
    protected RSAPrivateKey(BigInteger modulus, BigInteger publicExponent, BigInteger privateExponent, BigInteger p,
                            BigInteger q) {
        // Version 0 at index 0 keeps n through q at indices 1 to 5, where the byte constructor
        // expects them.
        Asn1Integer tmp = new Asn1Integer(BigInteger.valueOf(0));
        addComponent(tmp);

        this.modulus = modulus;
        tmp = new Asn1Integer(modulus);
        addComponent(tmp);

        this.publicExponent = publicExponent;
        tmp = new Asn1Integer(publicExponent);
        addComponent(tmp);

        this.privateExponent = privateExponent;
        tmp = new Asn1Integer(privateExponent);
        addComponent(tmp);

        this.p = p;
        tmp = new Asn1Integer(p);
        addComponent(tmp);

        this.q = q;
        tmp = new Asn1Integer(q);
        addComponent(tmp);

        // BigInteger.mod throws ArithmeticException if p-1 or q-1 is not positive.
        tmp = new Asn1Integer(privateExponent.mod(p.subtract(one)));
        addComponent(tmp);

        tmp = new Asn1Integer(privateExponent.mod(q.subtract(one)));
        addComponent(tmp);

        // modInverse throws ArithmeticException when q has no inverse modulo p, for example when p
        // equals q.
        BigInteger coefficient = q.modInverse(p);
        tmp = new Asn1Integer(coefficient);
        addComponent(tmp);
    }

    protected RSAPrivateKey(byte[] enc) throws Asn1Exception {
        super();
        doDecode(enc);
        // Elements after index 5 are not read here. A shorter list or a non-INTEGER element throws
        // from elementAt or from the cast.
        modulus = ((Asn1Integer) components.elementAt(1)).getBigInteger();
        publicExponent = ((Asn1Integer) components.elementAt(2)).getBigInteger();
        privateExponent = ((Asn1Integer) components.elementAt(3)).getBigInteger();
        p = ((Asn1Integer) components.elementAt(4)).getBigInteger();
        q = ((Asn1Integer) components.elementAt(5)).getBigInteger();
    }

    public BigInteger getModulus() {
        return modulus;
    }

    public BigInteger getPrivateExponent() {
        return privateExponent;
    }

    /**
     * If building or encoding the PrivateKeyInfo fails, the trace is printed and null is returned.
     */
    public byte[] getEncoded() {
        try {
            PrivateKeyInfo pki =
                    new PrivateKeyInfo(new AlgorithmId("1.2.840.113549.1.1.1", null),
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
        return "PKCS#8";
    }

}

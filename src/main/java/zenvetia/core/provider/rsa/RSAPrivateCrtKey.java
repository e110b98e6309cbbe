/*
 * Represents an RSA private key with CRT components as an ASN.1 Sequence whose component list is
 * also its DER content. The five-argument constructor derives dP, dQ and qInv and appends nine
 * INTEGERs in PKCS#1 order (version 0, n, e, d, p, q, dP, dQ, qInv). The byte constructor decodes
 * either that sequence or a PKCS#8 wrapper and copies the integers into fields. getEncoded wraps
 * the encoded components in a PrivateKeyInfo.
 */
package zenvetia.core.provider.rsa;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.util.Vector;

import zenvetia.core.crypto.asn1.Asn1Object;
import zenvetia.core.crypto.asn1.Asn1Exception;
import zenvetia.core.crypto.asn1.Asn1Integer;
import zenvetia.core.crypto.asn1.Asn1OctetString;
import zenvetia.core.crypto.asn1.Sequence;
import zenvetia.core.crypto.pkcs.PrivateKeyInfo;
import zenvetia.core.crypto.x509.AlgorithmId;

/**
 * DER 인코딩 형태 RSA CRT Private Key.
 */
public class RSAPrivateCrtKey extends Sequence implements PrivateKey, java.security.interfaces.RSAPrivateCrtKey {
    /**
     * Shared constant subtracted from p and q to form the moduli for the two CRT exponents.
     */
    private static BigInteger one = BigInteger.valueOf(1);

    private BigInteger modulus;
    private BigInteger privateExponent;
    private BigInteger publicExponent;
    private BigInteger p;
    private BigInteger q;
    private BigInteger primeExponentP;
    private BigInteger primeExponentQ;
    private BigInteger crtCoefficient;

    /**
     * RSA Private key 생성.
     *
     * @param modulus  모듈러스.
     * @param privateExponent private exponent.
     */
    protected RSAPrivateCrtKey(BigInteger modulus, BigInteger privateExponent) {
        // Sets only these two fields; the other getters return null and no components are added.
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
    protected RSAPrivateCrtKey(BigInteger modulus, BigInteger publicExponent, BigInteger privateExponent, BigInteger p,
                               BigInteger q) {
        // Order matters because the byte constructor reads fields back by index, with n at 1
        // through qInv at 8.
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

        // Example with p=61, q=53, d=2753: dP = 2753 mod 60 = 53 and dQ = 2753 mod 52 = 49.
        // BigInteger.mod throws ArithmeticException if p-1 is not positive.
        primeExponentP = privateExponent.mod(p.subtract(one));
        tmp = new Asn1Integer(primeExponentP);
        addComponent(tmp);

        primeExponentQ = privateExponent.mod(q.subtract(one));
        tmp = new Asn1Integer(primeExponentQ);
        addComponent(tmp);

        // With the same numbers, 53*38 = 2014 = 33*61 + 1, so qInv is 38. modInverse throws
        // ArithmeticException when q has no inverse modulo p, for example when p equals q.
        crtCoefficient = q.modInverse(p);
        tmp = new Asn1Integer(crtCoefficient);
        addComponent(tmp);
    }

    /**
     * More than three components means a bare key sequence, read from indices 1 to 8 with the
     * version at 0 skipped. Otherwise the input is treated as a PrivateKeyInfo whose third element
     * is an OCTET STRING. A wrong element type or too few elements throws a runtime exception from
     * the cast or from elementAt.
     */
    public RSAPrivateCrtKey(byte[] bytes) throws Asn1Exception {
        super();
        doDecode(bytes);
        if (components.size() > 3) {
            modulus = ((Asn1Integer) components.elementAt(1)).getBigInteger();
            publicExponent = ((Asn1Integer) components.elementAt(2)).getBigInteger();
            privateExponent = ((Asn1Integer) components.elementAt(3)).getBigInteger();
            p = ((Asn1Integer) components.elementAt(4)).getBigInteger();
            q = ((Asn1Integer) components.elementAt(5)).getBigInteger();
            primeExponentP = ((Asn1Integer) components.elementAt(6)).getBigInteger();
            primeExponentQ = ((Asn1Integer) components.elementAt(7)).getBigInteger();
            crtCoefficient = ((Asn1Integer) components.elementAt(8)).getBigInteger();

        } else {
            // PKCS#8 형태: 키 시퀀스가 세 번째 octet string 안에 들어 있음
            Vector components = ((Sequence) Asn1Object.decode(((Asn1OctetString) this.components.elementAt(2)).getBytes())).getComponents();
            modulus = ((Asn1Integer) components.elementAt(1)).getBigInteger();
            publicExponent = ((Asn1Integer) components.elementAt(2)).getBigInteger();
            privateExponent = ((Asn1Integer) components.elementAt(3)).getBigInteger();
            p = ((Asn1Integer) components.elementAt(4)).getBigInteger();
            q = ((Asn1Integer) components.elementAt(5)).getBigInteger();
            primeExponentP = ((Asn1Integer) components.elementAt(6)).getBigInteger();
            primeExponentQ = ((Asn1Integer) components.elementAt(7)).getBigInteger();
            crtCoefficient = ((Asn1Integer) components.elementAt(8)).getBigInteger();
        }
    }

    public BigInteger getModulus() {
        return modulus;
    }

    public BigInteger getPublicExponent() {
        return publicExponent;
    }

    public BigInteger getPrivateExponent() {
        return privateExponent;
    }

    public BigInteger getPrimeP() {
        return p;
    }

    public BigInteger getPrimeQ() {
        return q;
    }

    public BigInteger getPrimeExponentP() {
        return primeExponentP;
    }

    public BigInteger getPrimeExponentQ() {
        return primeExponentQ;
    }

    public BigInteger getCrtCoefficient() {
        return crtCoefficient;
    }

    /**
     * Wraps the DER of this sequence in a PrivateKeyInfo with a fixed algorithm OID and null
     * parameters; on any exception it prints the trace and returns null, so callers must handle
     * null.
     */
    public byte[] getEncoded() {
        try {
            PrivateKeyInfo pki = new PrivateKeyInfo(new AlgorithmId("1.2.840.113549.1.1.1", null),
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

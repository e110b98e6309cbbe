package com.sg.welleza.api;

import com.ellazo.security.asn1.kisa.KISAObjectIdentifiers;
import com.ellazo.security.asn1.vid.HashContent;
import com.sg.welleza.api.crypto.SGFile;
import com.sg.welleza.api.key.impl.NPKIPrivateKey;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.crmf.AttributeTypeAndValue;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.X509V3CertificateGenerator;

import java.io.File;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import zenvetia.core.provider.rsa.RSAPrivateCrtKey;

/**
 * A test certificate authority (certificates and keys are made by code). It issues
 * NPKI-style user certificates, a signing one and a key-management one, with the KISA identity
 * data (real name and VID) in subjectAltName, and encrypts their keys the NPKI way (PKCS#8 with
 * PBEwithSHA1andSEED-CBC, with the randomNum attribute) as signPri.key and kmPri.key.
 */
public class NpkiCA {

    /** A user's certificates and keys as an NPKI directory holds them. */
    public static class User {
        public X509Certificate signCert, kmCert;
        public KeyPair signKeys, kmKeys;
        /** signPri.key and kmPri.key: encrypted with the user's password. */
        public byte[] signPriKey, kmPriKey;
        /** The randomNum of the signing key, from which the VID is made. */
        public byte[] random;

        /** Writes signCert.der, signPri.key, kmCert.der and kmPri.key into dir. */
        public void writeTo(File dir) throws Exception {
            dir.mkdirs();
            SGFile.writeBytes(signCert.getEncoded(), new File(dir, "signCert.der").getPath());
            SGFile.writeBytes(signPriKey, new File(dir, "signPri.key").getPath());
            SGFile.writeBytes(kmCert.getEncoded(), new File(dir, "kmCert.der").getPath());
            SGFile.writeBytes(kmPriKey, new File(dir, "kmPri.key").getPath());
        }
    }

    /** The policy OID of the user certificates (a KISA personal-use policy). */
    public static final String POLICY = "1.2.410.200004.5.2.1.2";

    private static final SecureRandom rnd = new SecureRandom();

    public final KeyPair caKeys;
    public final X509Certificate caCert;
    /** Extensions (not critical) of each certificate this CA issues from now on, such as a CRL distribution point. */
    public final Map<DERObjectIdentifier, DEREncodable> extensions = new LinkedHashMap<>();

    /** A self-signed CA with the given DN (RSA 2048). */
    public NpkiCA(String dn) throws Exception {
        SGAPI.init();
        caKeys = newKeyPair();
        caCert = issue(dn, caKeys, new Date(), 10, null, true, KeyUsage.keyCertSign | KeyUsage.cRLSign);
    }

    /** A CA with the given DN whose certificate parent issues. */
    public NpkiCA(String dn, NpkiCA parent) throws Exception {
        caKeys = newKeyPair();
        caCert = parent.issue(dn, caKeys, new Date(), 10, null, true, KeyUsage.keyCertSign | KeyUsage.cRLSign);
    }

    public static KeyPair newKeyPair() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        return kpg.generateKeyPair();
    }

    /** A user with a signing and a key-management certificate valid for a year. */
    public User issueUser(String subjectDN, String realName, String idn, String password) throws Exception {
        User u = new User();
        u.random = new byte[20];
        rnd.nextBytes(u.random);
        u.signKeys = newKeyPair();
        u.kmKeys = newKeyPair();
        GeneralNames san = identityData(realName, idn, u.random);
        u.signCert = issue(subjectDN, u.signKeys, new Date(), 365, san, false, KeyUsage.digitalSignature | KeyUsage.nonRepudiation);
        u.kmCert = issue(subjectDN, u.kmKeys, new Date(), 365, san, false, KeyUsage.keyEncipherment | KeyUsage.dataEncipherment);
        u.signPriKey = encryptKey(u.signKeys, password, u.random);
        u.kmPriKey = encryptKey(u.kmKeys, password, u.random);
        return u;
    }

    /** A certificate for subjectKeys signed by this CA (by itself while caCert is not yet made). */
    public X509Certificate issue(String subjectDN, KeyPair subjectKeys, Date notBefore, int days, GeneralNames san,
            boolean isCA, int keyUsage) throws Exception {
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        gen.setSerialNumber(new BigInteger(64, rnd).add(BigInteger.valueOf(1L << 32)));
        gen.setIssuerDN(caCert == null ? new X500Principal(subjectDN) : caCert.getSubjectX500Principal());
        gen.setSubjectDN(new X500Principal(subjectDN));
        gen.setNotBefore(new Date(notBefore.getTime() - 60000));
        gen.setNotAfter(new Date(notBefore.getTime() + days * 86400000L));
        gen.setPublicKey(subjectKeys.getPublic());
        gen.setSignatureAlgorithm("SHA256WithRSAEncryption");
        gen.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(isCA));
        gen.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(keyUsage));
        if (!isCA) gen.addExtension(X509Extensions.CertificatePolicies, false, new CertificatePolicies(POLICY));
        if (san != null) gen.addExtension(X509Extensions.SubjectAlternativeName, false, san);
        for (Map.Entry<DERObjectIdentifier, DEREncodable> e : extensions.entrySet()) gen.addExtension(e.getKey(), false, e.getValue());
        return gen.generate(caCert == null ? subjectKeys.getPrivate() : caKeys.getPrivate(), "BC");
    }

    /** The VID of idn and random: SHA-256 applied twice to HashContent(idn, random). */
    public static byte[] vid(String idn, byte[] random) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        return md.digest(md.digest(new HashContent(new DERPrintableString(idn), new DERBitString(random)).getDEREncoded()));
    }

    /** subjectAltName otherName id_kisa_identifyData: the real name and the VID. */
    public static GeneralNames identityData(String realName, String idn, byte[] random) throws Exception {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE));
        v.add(new DERTaggedObject(true, 0, new DEROctetString(vid(idn, random))));
        ASN1EncodableVector data = new ASN1EncodableVector();
        data.add(new DERUTF8String(realName));
        data.add(new DERSequence(new AttributeTypeAndValue(KISAObjectIdentifiers.id_VID, new DERSequence(v))));
        ASN1EncodableVector other = new ASN1EncodableVector();
        other.add(new DERObjectIdentifier(KISAObjectIdentifiers.id_kisa_identifyData.getId()));
        other.add(new DERTaggedObject(true, 0, new DERSequence(data)));
        return new GeneralNames(new GeneralName(GeneralName.otherName, new DERSequence(other)));
    }

    /** The NPKI encrypted form of a key (PBEwithSHA1andSEED-CBC, randomNum attribute). */
    public static byte[] encryptKey(KeyPair keys, String password, byte[] random) throws Exception {
        return new NPKIPrivateKey(new RSAPrivateCrtKey(keys.getPrivate().getEncoded()), password, random).getEncoded();
    }
}

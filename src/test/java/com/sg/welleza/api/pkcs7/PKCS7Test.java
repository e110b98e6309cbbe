/*
 * Tests the PKCS#7 generators and parsers by round trips: signed data attached and detached,
 * enveloped data for two recipients, signed-and-enveloped data, the file encoder and decoder, and
 * the parameter encoder. setUp issues two users once, parses their certificates and decrypts their
 * signing and key-management keys. All tests share these. Refusals are checked by tampering with
 * the content, by signing other content, or by opening with a key that does not match the
 * certificate.
 */
package com.sg.welleza.api.pkcs7;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.ellazo.encoder.PKCS7ParamEncoder;
import com.sg.welleza.api.NpkiCA;
import com.sg.welleza.api.crypto.SGFile;
import com.sg.welleza.api.exception.SGPkcs7Exception;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.SGKeyFactory;
import com.sg.welleza.api.key.SGPrivateKey;

import java.io.File;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** PKCS#7 signed, enveloped and signed-and-enveloped messages and files, with NpkiCA users. */
public class PKCS7Test {

    /**
     * Creates a fresh folder for each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static NpkiCA.User hong, kim;
    private static SGCertificate signCert, kmCert, kimKmCert;
    private static SGPrivateKey signKey, kmKey, kimSignKey, kimKmKey;
    /**
     * Plain ASCII, so tamper can find it byte for byte inside an attached message.
     */
    private static final byte[] CONTENT = "course=101|score=95".getBytes();

    @BeforeClass
    public static void setUp() throws Exception {
        NpkiCA ca = new NpkiCA("CN=Test CA,OU=AccreditedCA,O=KISA,C=KR");
        hong = ca.issueUser("CN=Hong,OU=personal,O=yessign,C=kr", "홍길동", "8001011234567", "pw");
        kim = ca.issueUser("CN=Kim,OU=personal,O=yessign,C=kr", "김철수", "8202021234567", "pw2");
        signCert = cert(hong.signCert.getEncoded());
        kmCert = cert(hong.kmCert.getEncoded());
        kimKmCert = cert(kim.kmCert.getEncoded());
        signKey = SGKeyFactory.getInstance().generatePrivate(hong.signPriKey, "pw");
        kmKey = SGKeyFactory.getInstance().generatePrivate(hong.kmPriKey, "pw");
        kimSignKey = SGKeyFactory.getInstance().generatePrivate(kim.signPriKey, "pw2");
        kimKmKey = SGKeyFactory.getInstance().generatePrivate(kim.kmPriKey, "pw2");
    }

    private static SGCertificate cert(byte[] der) throws Exception {
        return SGCertificateFactory.getInstance().generateCertificate(der);
    }

    /**
     * Signs CONTENT with the first user's signing certificate and key; the type selects attached
     * or detached output.
     */
    private static byte[] sign(int type) throws Exception {
        SGSignedDataGenerator gen = new SGSignedDataGenerator("SHA256");
        gen.init(type);
        gen.addSignerCertificate(signCert, signKey);
        gen.update(CONTENT);
        return gen.getEncoded();
    }

    /** The message with the first copy of the content changed. */
    private static byte[] tamper(byte[] message, byte[] content) {
        // A copy is changed, so the caller's message is left intact.
        byte[] t = message.clone();
        for (int i = 0; i + content.length <= t.length; i++) {
            if (new String(t, i, content.length).equals(new String(content))) {
                // Flips the lowest bit of the last byte of the first match: '5' (0x35) becomes '4'
                // (0x34), so score=95 turns into score=94.
                t[i + content.length - 1] ^= 1;
                return t;
            }
        }
        // A message that does not hold the content literally cannot pass unchecked.
        throw new AssertionError("content not found");
    }

    private static byte[] verifyAttached(byte[] message) throws Exception {
        SGSignedData parser = new SGSignedData();
        parser.initAttached();
        parser.update(message);
        return parser.verify();
    }

    @Test
    public void attachedSignedDataVerifiesAndGivesContentSignerAndTime() throws Exception {
        byte[] message = sign(SGPKCS7Data.ATTACHED);

        SGSignedData parser = new SGSignedData();
        parser.initAttached();
        // The parser is given the PEM text form, not the DER bytes.
        parser.update(P7Utillities.toPEM(message).getBytes());
        assertArrayEquals(CONTENT, parser.verify());
        SGSignatureInfo info = (SGSignatureInfo) parser.getSignatureInfos().get(0);
        assertEquals(signCert.getSerialNumber(), info.getSignCertificate().getSerialNumber());
        assertNotNull(info.getSignTime());

        try {
            verifyAttached(tamper(message, CONTENT));
            fail("changed content verified");
        } catch (SGPkcs7Exception expected) {
        }
    }

    @Test
    public void detachedSignedDataVerifiesOnlyTheSignedContent() throws Exception {
        byte[] message = sign(SGPKCS7Data.DETACHED);

        SGSignedData parser = new SGSignedData();
        parser.init(SGPKCS7Data.DETACHED);
        // The signature comes from the message, and the content goes in through update.
        parser.setDetachedData(message);
        parser.update(CONTENT);
        parser.doFinal();

        parser = new SGSignedData();
        parser.initDetached(message);
        // The content differs only in the score, 99 instead of 95, so verification must fail.
        parser.update("course=101|score=99".getBytes());
        try {
            parser.doFinal();
            fail("changed content verified");
        } catch (SGPkcs7Exception expected) {
        }
    }

    @Test
    public void signerAddedToADetachedMessageReusesItsDigest() throws Exception {
        SGSignedData parser = new SGSignedData();
        parser.initDetached(sign(SGPKCS7Data.DETACHED));
        // The content is given once, to doFinal; addSigner then signs without being given it
        // again. Reparsing with CONTENT must verify both signers.
        parser.doFinal(CONTENT);
        parser.doFinal();
        parser.addSigner(cert(kim.signCert.getEncoded()), kimSignKey, "SHA-256");

        SGSignedData again = new SGSignedData();
        again.initDetached(parser.getEncoded());
        again.update(CONTENT);
        again.doFinal();
        assertEquals(2, again.getSignatureInfos().size());
    }

    @Test
    public void envelopedDataOpensForEachRecipientOnly() throws Exception {
        SGEnvelopedDataGenerator gen = new SGEnvelopedDataGenerator("SEED/CBC/PKCS5");
        // Both recipients are added before init.
        gen.addRecipient(kmCert);
        gen.addRecipient(kimKmCert);
        gen.init();
        gen.update(CONTENT);
        gen.doFinal();
        byte[] message = gen.getEncoded();

        // Each recipient opens the message with its own certificate and key-management key.
        for (Object[] r : new Object[][] { { kmCert, kmKey }, { kimKmCert, kimKmKey } }) {
            SGEnvelopedData parser = new SGEnvelopedData();
            parser.initAttached((SGCertificate) r[0], (SGPrivateKey) r[1]);
            parser.update(message);
            assertArrayEquals(CONTENT, parser.doFinal());
        }

        SGEnvelopedData parser = new SGEnvelopedData();
        // The second user's certificate is paired with the first user's key, so opening must fail.
        parser.initAttached(kimKmCert, kmKey);
        try {
            parser.doFinal(message);
            fail("opened with another key");
        } catch (SGPkcs7Exception expected) {
        }
    }

    @Test
    public void signedAndEnvelopedDataOpensAndVerifies() throws Exception {
        SGSignedAndEnvelopedDataGenerator gen = new SGSignedAndEnvelopedDataGenerator("SEED/CBC/PKCS5", "SHA256");
        // Here init comes before addRecipient, unlike the enveloped generator above.
        gen.init();
        gen.addRecipient(kmCert);
        gen.addSignerCertificate(signCert, signKey);
        gen.update(CONTENT);
        gen.doFinal();

        SGSignedAndEnvelopedData parser = new SGSignedAndEnvelopedData();
        parser.initAttached(kmCert, kmKey);
        // The parser is given the text form of the message.
        parser.update(gen.getEncodedString().getBytes());
        assertArrayEquals(CONTENT, parser.doFinal());
        SGSignatureInfo info = (SGSignatureInfo) parser.getSignatureInfos().get(0);
        assertEquals(signCert.getSerialNumber(), info.getSignCertificate().getSerialNumber());
    }

    @Test
    public void fileEncoderWritesWhatTheDecoderReadsBack() throws Exception {
        // A fixed seed makes the data the same on every run.
        byte[] data = new byte[25000];
        new Random(1).nextBytes(data);
        File in = tmp.newFile("in.bin"), p7 = tmp.newFile("p7.out"), out = tmp.newFile("out.bin");
        SGFile.writeBytes(data, in.getPath());
        // longer files of an earlier run are replaced, not overwritten in part
        SGFile.writeBytes(new byte[60000], p7.getPath());
        // Prefilling both output files with 60000 bytes, more than either result, makes leftover
        // bytes show up as wrong lengths or content.
        SGFile.writeBytes(new byte[60000], out.getPath());

        SGSignedAndEnvelopedDataGenerator gen = new SGSignedAndEnvelopedDataGenerator("SEED/CBC/PKCS5", "SHA256");
        gen.init(1);
        gen.addRecipient(kmCert);
        gen.addSignerCertificate(signCert, signKey);
        long size = new SGP7FileEncoder(gen).encode(in.getPath(), p7.getPath());
        // The returned size must equal what is on disk.
        assertEquals(p7.length(), size);

        SGSignedAndEnvelopedData parser = new SGSignedAndEnvelopedData();
        // The same init argument, 1, is used on both sides.
        parser.init(1, kmCert, kmKey);
        assertEquals(data.length, new SGP7FileDecoder(parser).decode(p7.getPath(), out.getPath()));
        assertArrayEquals(data, SGFile.readBytes(out.getPath()));
    }

    @Test
    public void paramEncoderSignsOrSignsAndEnvelopsItsParameters() throws Exception {
        File dir = tmp.newFolder("npki");
        // Writes the first user's files into the folder, from which init loads the certificate and
        // key with the password.
        hong.writeTo(dir);
        PKCS7ParamEncoder enc = new PKCS7ParamEncoder();
        enc.init(dir.getPath(), "pw");
        enc.addParameter("id", "hong");
        enc.addParameters("lectures", new String[] { "1", "2" });
        enc.encode();
        // Parameters are joined as name=value separated by '|', and several values of one name are
        // joined by '&'.
        assertArrayEquals("id=hong|lectures=1&2".getBytes(), verifyAttached(enc.getDEREncoded()));

        enc = new PKCS7ParamEncoder("SHA1");
        enc.init(signCert, signKey);
        enc.addParameter("id", "hong");
        // Passing a key-management certificate to encode signs and also envelops for it; toString
        // gives the text form read below.
        enc.encode(kmCert);
        SGSignedAndEnvelopedData parser = new SGSignedAndEnvelopedData();
        parser.initAttached(kmCert, kmKey);
        parser.update(enc.toString().getBytes());
        assertArrayEquals("id=hong".getBytes(), parser.doFinal());
    }

    @Test
    public void signerAddedBeforeInitSignsWithItsOwnSigner() throws Exception {
        SGSignedDataGenerator gen = new SGSignedDataGenerator("SHA256");
        // The signer is added before init, and the result must still verify.
        gen.addSignerCertificate(signCert, signKey);
        gen.init(SGPKCS7Data.ATTACHED_NO_ATTRIBUTE);
        gen.update(CONTENT);
        assertArrayEquals(CONTENT, verifyAttached(gen.getEncoded()));
    }

    @Test
    public void rawSignatureOfABarePublicKeyVerifies() throws Exception {
        SGSignedDataGenerator gen = new SGSignedDataGenerator("SHA256");
        // A bare public key stands in place of the signing certificate.
        gen.addSignerCertificate(hong.signCert.getPublicKey(), signKey);
        gen.init(SGPKCS7Data.ATTACHED_NO_ATTRIBUTE);
        gen.update(CONTENT);

        SGSignedData parser = new SGSignedData();
        // The parser is given a RAW certificate built from the same public key to verify against,
        // since the message carries no certificate.
        parser.init(SGPKCS7Data.ATTACHED, new SGCertificate[] {
                SGCertificateFactory.getInstance("RAW").generateCertificate(hong.signCert.getPublicKey().getEncoded()) });
        parser.update(gen.getEncoded());
        assertArrayEquals(CONTENT, parser.verify());
    }
}

/*
 * Wraps an RSA private key in a PKCS#8 EncryptedPrivateKeyInfo and unwraps it again, optionally
 * carrying an extra random value as a private-key attribute. An object is built either from a
 * plain key or from encoded bytes. After a key, an encrypt overload fills epki; after bytes, a
 * decrypt overload fills priv and randomNum, and the getters read whichever fields that path has
 * set. Encryption always uses a password-based SEED-CBC cipher from the named provider with a
 * fresh 8-byte salt. Decryption accepts several password-based schemes plus PBES2, whose key is
 * derived here by a PBKDF2 loop over the shared HMAC-SHA1 instance.
 */
package com.ellazo.security.provider;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import com.ellazo.security.asn1.kisa.KISAObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.PBES2Parameters;
import org.bouncycastle.asn1.pkcs.PBKDF2Params;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.macs.HMac;
import com.ellazo.security.util.OID;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Enumeration;

import javax.crypto.Cipher;
import java.security.MessageDigest;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import zenvetia.core.provider.pbe.PBEKey;
import zenvetia.core.provider.pbe.PBEKeyDerivation;
import zenvetia.core.provider.random.Randomizer;
import zenvetia.core.provider.rsa.RSAPrivateCrtKey;

/**
 * PKCS8Util.java
 * 
 * PrivateKey를 인코딩하거나 구조를 파싱(Parsing)한다.
 */
public class PKCS8Util {
    /**
     * Encrypted form: set by the byte-array constructor or by a successful encrypt. getEncoded and
     * getKeyEncAlgorithm dereference it, so one of those must run first.
     */
    private EncryptedPrivateKeyInfo epki = null;

    /**
     * Plain RSA key: set by the key constructor or by a successful RSA decrypt; encrypt reads its
     * encoding.
     */
    private RSAPrivateCrtKey        priv = null;

    private byte[]                  tempencoded = null;

    /**
     * Iteration count written into the PBE parameters on encrypt; decrypt takes the count from the
     * stored parameters instead.
     */
    private int ITERATION_COUNT = 1024;

    /**
     * Number of leading bytes of the 20 generated random bytes that are kept as salt.
     */
    private int SALT_LENGTH = 8;

    /**
     * Optional random value stored as an attribute inside PrivateKeyInfo. setRandom or an encrypt
     * argument supplies it, decrypt fills it from the decoded attribute, and getRandom returns it,
     * null if none was given or found.
     */
    private byte[] randomNum;

    /**
     * One HMAC-SHA1 shared by every PBKDF2 block computation; pbkdf2Block re-initialises it with
     * the password before each MAC, so no state carries over between blocks.
     */
    private HMac hMac         = new HMac(new SHA1Digest());

    /**
     * The cast means a key that is not this RSAPrivateCrtKey type fails here with
     * ClassCastException rather than later in encrypt.
     */
    public PKCS8Util(PrivateKey priv)
    {
        this.priv = (RSAPrivateCrtKey)priv;
    }

    /**
     * Only the outer EncryptedPrivateKeyInfo is parsed here; the password is needed later, in
     * decrypt, to reach the key itself.
     */
    public PKCS8Util(byte[] encoded)
    {
        tempencoded = encoded;
        try
        {
            epki = EncryptedPrivateKeyInfo.getInstance(ASN1Object.fromByteArray(encoded));
        }
        catch (IOException e)
        {
            // The IOException from the ASN.1 parser is rethrown unchecked, with the parser error
            // kept as its cause.
            IllegalArgumentException ex = new IllegalArgumentException(
                "=== PKCS8Util(): Failed to decode the encoded data.");
            ex.initCause(e);
            throw ex;
        }
    }

    /**
     * A later encrypt uses this value when that call gets no random argument of its own.
     */
    public void setRandom(byte[] random)
    {
        this.randomNum = random;
    }

    /**
     * String passwords become bytes in the platform default charset, so the same text yields the
     * same key only where the decrypting side uses a matching charset.
     */
    public void encrypt(String password)
    {
        encrypt(password.getBytes(), null, new PKCS5KeyDerivation());
    }

    /**
     * Works like encrypt(String) but lets the caller put a different algorithm identifier into the
     * output; the cipher itself does not change.
     */
    public void encrypt(String password, DERObjectIdentifier alg)
    {
        encrypt(password.getBytes(), null, new PKCS5KeyDerivation(), alg);
    }

    public void encrypt(String password, byte[] random)
    {
        encrypt(password.getBytes(), random, new PKCS5KeyDerivation());
    }

    public void encrypt(byte[] password)
    {
        encrypt(password, null, new PKCS5KeyDerivation());
    }

    public void encrypt(byte[] password, byte[] random)
    {
        encrypt(password, random, new PKCS5KeyDerivation());
    }

    /**
     * SHA-1 해쉬를 이용한 난수 발생기
     */
    byte[] generateRandom(int length) 
    {
        // A new SHA1PRNG is seeded with the counter from genSeed before its first output, then
        // fills exactly length bytes.
        try {
            SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
            byte[] result = new byte[length];
            random.setSeed(genSeed(100));
            random.nextBytes(result);
            return result;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * Counts how many times this thread can yield while the Randomizer started with the argument
     * stays alive. The count, not any data from the Randomizer, becomes the seed, so its value
     * depends on thread scheduling.
     */
    int genSeed(int sec) {
        Randomizer r = new Randomizer(sec);
        r.start();
        int seed = 0;
        while(r.isAlive()) {
            seed++;
            Thread.yield();
        }
        return seed;
    }
    
    /**
     * Builds epki from priv. A salt and the fixed iteration count go into one PBEParameterSpec,
     * and the key info, with the random attribute if there is one, is DER encoded, encrypted and
     * wrapped with those parameters. Any failure surfaces as IllegalArgumentException with the
     * original cause attached. That includes a derivation style other than PKCS5KeyDerivation or
     * an unset priv.
     */
    public void encrypt(byte[] password, byte[] random, PBEKeyDerivation alg)
    {
        try
        {
            byte[] privBytes = null;
            
            // Example: 20 random bytes are drawn, the first SALT_LENGTH (8) are copied into salt,
            // and the remaining 12 are discarded.
            byte[] rnd = generateRandom(20);

            byte[] salt = new byte[SALT_LENGTH];
            System.arraycopy(rnd, 0, salt, 0, SALT_LENGTH);
            
            PBEKey key = new PBEKey(password);
            
            PBEParameterSpec pbeSpec = new PBEParameterSpec(salt, ITERATION_COUNT);

            // Only the style's type is checked; its generateKey is never called here, because the
            // key comes from the cipher initialised with the PBEKey and spec.
            if (alg instanceof PKCS5KeyDerivation)
            {
                AlgorithmParameters ap = 
                    AlgorithmParameters.getInstance("PBEwithSHA1andSEED-CBC", "ZenveTia_advance");
                Cipher c = 
                    Cipher.getInstance("PBEwithSHA1andSEED-CBC", "ZenveTia_advance");
                
                // The same spec feeds both the cipher and the parameters object. That way the
                // encoded parameters stored in epki match what the cipher really used, and decrypt
                // can rebuild it.
                ap.init(pbeSpec);
                c.init(Cipher.ENCRYPT_MODE, key, pbeSpec);
                // An explicit argument wins over the field; when both are null the key info is
                // encrypted without attributes.
                if (random == null)
                {
                    random = this.randomNum;
                }
                
                PrivateKeyInfo p = PrivateKeyInfo.getInstance(
                    ASN1Object.fromByteArray(priv.getEncoded()));
                
                // The new PrivateKeyInfo keeps the algorithm and key octets, but its attribute set
                // holds only the random value, so any attributes in priv's own encoding are
                // dropped.
                if (random != null)
                {
                    p = new PrivateKeyInfo(p.getAlgorithmId(), p.getPrivateKey(), new DERSet(new Attribute(
                        KISAObjectIdentifiers.id_randomNum,
                        new DERSet(new DERBitString( random)) )));
                    // Recorded so that getRandom reports what was embedded.
                    this.randomNum = random;
                }
                
                // The plaintext is the DER encoding of PrivateKeyInfo, which is why decrypt can
                // parse it back with PrivateKeyInfo.getInstance.
                privBytes = c.doFinal(p.getDEREncoded());
                // The stored identifier is a fixed one rather than the cipher name, with the
                // DER-encoded salt and iteration count as its parameters.
                epki = new EncryptedPrivateKeyInfo(
                    new AlgorithmIdentifier(KISAObjectIdentifiers.id_seedCBC, ASN1Object.fromByteArray(ap.getEncoded())), privBytes);
            }
            else {
                // Reaches the catch below and is rethrown as IllegalArgumentException.
                throw new Exception("Unsupported PBEKeyDerivation style");
            }
        }
        catch (Exception e)
        {
            IllegalArgumentException ex = new IllegalArgumentException(
                    "=== PKCS8Util.encrypt(): Failed to encrypt the private key by the password.");
                ex.initCause(e);
                throw ex;
        }
    }

    /**
     * Follows the same steps as the three-argument encrypt; the only difference is which object
     * identifier labels the output.
     */
    public void encrypt(byte[] password, byte[] random, PBEKeyDerivation alg, DERObjectIdentifier algOid)
    {
        try
        {
            byte[] privBytes = null;
            
            byte[] rnd = generateRandom(20);
            
            byte[] salt = new byte[SALT_LENGTH];
            System.arraycopy(rnd, 0, salt, 0, SALT_LENGTH);
            
            PBEKey key = new PBEKey(password);
            
            PBEParameterSpec pbeSpec = new PBEParameterSpec(salt, ITERATION_COUNT);

            if (alg instanceof PKCS5KeyDerivation)
            {
                AlgorithmParameters ap = 
                    AlgorithmParameters.getInstance("PBEwithSHA1andSEED-CBC", "ZenveTia_advance");
                Cipher c = 
                    Cipher.getInstance("PBEwithSHA1andSEED-CBC", "ZenveTia_advance");
                
                ap.init(pbeSpec);
                c.init(Cipher.ENCRYPT_MODE, key, pbeSpec);
                if (random == null)
                {
                    random = this.randomNum;
                }
                
                PrivateKeyInfo p = PrivateKeyInfo.getInstance(
                    ASN1Object.fromByteArray(priv.getEncoded()));
                
                if (random != null)
                {
                    p = new PrivateKeyInfo(p.getAlgorithmId(), p.getPrivateKey(), new DERSet(new Attribute(
                        KISAObjectIdentifiers.id_randomNum,
                        new DERSet(new DERBitString( random)) )));
                    this.randomNum = random;
                }
                
                privBytes = c.doFinal(p.getDEREncoded());
                
                // A null algOid falls back to the same identifier the three-argument encrypt
                // writes.
                if (algOid != null) {
                    epki = new EncryptedPrivateKeyInfo(
                            new AlgorithmIdentifier(algOid, ASN1Object.fromByteArray(ap.getEncoded())), privBytes);
                } else {
                    epki = new EncryptedPrivateKeyInfo(
                            new AlgorithmIdentifier(KISAObjectIdentifiers.id_seedCBC, ASN1Object.fromByteArray(ap.getEncoded())), privBytes);
                }
                
            }
            else {
                throw new Exception("Unsupported PBEKeyDerivation style");
            }
        }
        catch (Exception e)
        {
            IllegalArgumentException ex = new IllegalArgumentException(
                    "=== PKCS8Util.encrypt(): Failed to encrypt the private key by the password.");
                ex.initCause(e);
                throw ex;
        }
    }
    
    /**
     * Encodes the password with the platform default charset, as encrypt(String) does.
     */
    public void decrypt(String password)
        throws InvalidKeySpecException
    {
        decrypt(password.getBytes());
    }

    /**
     * Picks the path by the encryption algorithm identifier: the PBES2 identifier goes to a
     * locally derived SEED key, every other identifier to a provider PBE cipher. Both paths parse
     * the decrypted PrivateKeyInfo, copy the random attribute into randomNum and build priv. A
     * wrong password usually shows up as a padding or parsing failure and ends as
     * InvalidKeySpecException like any other error.
     */
    public void decrypt(byte[] password)
    throws InvalidKeySpecException 
    {
    	// PBES1
    	if(!epki.getEncryptionAlgorithm().getObjectId().getId().equals("1.2.840.113549.1.5.13")) {
    		try
            {
                byte[] encPrivKey  = epki.getEncryptedData();
                String encAlgId = epki.getEncryptionAlgorithm().getObjectId().getId();
                
                Cipher c = null;
                // Exact matches pick a transformation. The last test accepts any identifier whose
                // text contains the given prefix with its trailing dot, so a whole arc of
                // identifiers shares one cipher. Anything else throws, and the outer catch rewraps
                // it.
                if (encAlgId.equals("1.2.410.200004.1.15")) {
                    c = Cipher.getInstance("PBEwithSHA1andSEED-CBC2", "ZenveTia_advance");
                }
                else if (encAlgId.equals("1.2.840.113549.1.5.3")) {
                    c = Cipher.getInstance("PBEwithMD5andDES-CBC", "ZenveTia_advance");
                }
                else if (encAlgId.equals("1.2.840.113549.1.12.1.3")) {
                    c = Cipher.getInstance("PBEwithSHAandDESede-CBC", "ZenveTia_advance");
                }
                else if (encAlgId.equals("1.2.410.200004.1.4")) {
                    c = Cipher.getInstance("PBEwithSHA1andSEED-CBC", "ZenveTia_advance");
                }
                else if (encAlgId.equals("1.2.410.200004.1.4.2")) {
                    c = Cipher.getInstance("PBEwithSHA1andSEED-CBC", "ZenveTia_advance");
                }
                else if (encAlgId.contains("1.2.410.200004.1.101.")) {
                    c = Cipher.getInstance("PBEwithSHA1andSEED-CBC", "ZenveTia_advance");
                }
                else
                {
                    throw new InvalidKeySpecException("Unknown encryption algorithm!!");
                }

                AlgorithmParameters ap;
                PBEParameterSpec pbeSpec;
                // First tries the provider's parameter parser for the name that OID.getAlgName
                // returns; if that lookup or decoding throws, the catch reads the parameters
                // directly.
                try {
                	ap = AlgorithmParameters.getInstance(OID.getAlgName(encAlgId), "ZenveTia_advance");
                	ap.init(epki.getEncryptionAlgorithm().getParameters().getDERObject().getDEREncoded());
                	pbeSpec = ap.getParameterSpec(PBEParameterSpec.class);
                } catch(Exception ex) {
                	// 파라미터를 (salt, iterationCount) 시퀀스로 직접 해석한다.
                	ASN1Sequence s = ASN1Sequence.getInstance(epki.getEncryptionAlgorithm().getParameters());
                	// Example: parameters SEQUENCE { OCTET STRING salt, INTEGER 2048 } give a spec
                	// with that salt and count 2048; a sequence with fewer than two elements is
                	// rejected.
                	if(s == null || s.size() < 2) throw new InvalidKeySpecException("Invalid Algorithm Parameter!");
                	pbeSpec = new PBEParameterSpec(DEROctetString.getInstance(s.getObjectAt(0)).getOctets(), DERInteger.getInstance(s.getObjectAt(1)).getValue().intValue());
                }
                
				// The raw password bytes go into PBEKey unchanged, so the caller's encoding
				// decides the key: the default charset, or the PKCS#12 form from decrypt(String,
				// PBEKeyDerivation).
				c.init(Cipher.DECRYPT_MODE, new PBEKey(password), pbeSpec);                
                PrivateKeyInfo p = PrivateKeyInfo.getInstance(ASN1Object.fromByteArray(c.doFinal(encPrivKey)));
                
                //get random
                if (p.getAttributes() != null)
                {
                    // Scans the attributes for the first one of the random type whose first value
                    // is present, copies its bit-string bytes and stops. If no such attribute
                    // exists, randomNum keeps its earlier value.
                    Enumeration en = p.getAttributes().getObjects();
                 
                    while(en.hasMoreElements()) 
                    {
                        Attribute attr = Attribute.getInstance(en.nextElement());
                         
                        if(attr.getAttrType().equals(
                            KISAObjectIdentifiers.id_randomNum))
                        {
                            if(attr.getAttrValues() != null &&
                                attr.getAttrValues().getObjectAt(0) != null)
                            {
                                this.randomNum = 
                                    DERBitString.getInstance(
                                        attr.getAttrValues().getObjectAt(0)).getBytes();
                                break;
                            }
                         
                        }
                    }
                }
                
                try
                {
                    // The inner key octets are parsed as an RSA CRT key; a key of any other type
                    // fails here and is reported as not RSA.
                    priv = new RSAPrivateCrtKey(p.getPrivateKey().getDEREncoded());
                }
                catch (Exception ex) 
                {
                    throw new InvalidKeySpecException("private key is not rsa key: " + ex.getMessage());
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                throw new InvalidKeySpecException("private key decoding failed. please check password: " + e.getMessage());
            }
    	}
    	// PBES2
    	else if(epki.getEncryptionAlgorithm().getObjectId().getId().equals("1.2.840.113549.1.5.13")) {
			try {
				// The 16-byte length matches the SEED key built below; salt and iteration count
				// come from the PBKDF2 parameters inside epki.
				byte[] derivedKey = generateDerivedKey(16, password);
				// The IV is the octet string stored as the encryption scheme's parameters.
				byte[] iv = DEROctetString.getInstance(new PBES2Parameters(ASN1Sequence.getInstance(epki.getEncryptionAlgorithm().getParameters())).getEncryptionScheme().getParameters()).getOctets();

				Cipher c = Cipher.getInstance("SEED/CBC/PKCS5Padding", "ZenveTia_advance");
				SecretKeySpec key = new SecretKeySpec(derivedKey, "SEED");
				SecretKeyFactory factory = SecretKeyFactory.getInstance("SEED", "ZenveTia_advance");
				// The raw derived bytes pass through the provider's SEED key factory before the
				// cipher sees them.
				c.init(Cipher.DECRYPT_MODE, factory.generateSecret(key), new IvParameterSpec(iv));

				PrivateKeyInfo p = PrivateKeyInfo.getInstance(ASN1Object.fromByteArray(c.doFinal(epki.getEncryptedData())));

		        //get random
		        if (p.getAttributes() != null)
		        {
		            Enumeration en = p.getAttributes().getObjects();
		         
		            while(en.hasMoreElements()) 
		            {
		                Attribute attr = Attribute.getInstance(en.nextElement());
		                 
		                if(attr.getAttrType().equals(
		                    KISAObjectIdentifiers.id_randomNum))
		                {
		                    if(attr.getAttrValues() != null &&
		                        attr.getAttrValues().getObjectAt(0) != null)
		                    {
		                        this.randomNum = 
		                            DERBitString.getInstance(
		                                attr.getAttrValues().getObjectAt(0)).getBytes();
		                        break;
		                    }
		                }
		            }
		        }
		        
		        // A key whose algorithm identifier equals the one tested here throws, and the
		        // catch turns that into InvalidKeySpecException, so priv is built only for other
		        // identifiers.
		        String algId = p.getAlgorithmId().getObjectId().getId();
		        if(algId != null && algId.equals("1.2.840.10045.3.0.1")) {
			        if(algId.equals("1.2.840.10045.3.0.1"))
			        	throw new Exception("Unknown private key type. please check private key file.");
			        return;
		        }
		        priv = new RSAPrivateCrtKey(p.getPrivateKey().getDEREncoded());
			} catch (Exception e) {
				e.printStackTrace();
				throw new InvalidKeySpecException("private key decoding failed. please check password.");
			} 
    			
    	}
    	else throw new InvalidKeySpecException("Unknown private key type. please check private key file.");
    }
    
    /**
     * PBKDF2 with HMAC-SHA1, reading salt and iteration count from the PBES2 parameters of epki.
     * Blocks of the MAC size are computed for indices 1, 2 and onward, and their concatenation is
     * cut to keyLength.
     */
    private byte[] generateDerivedKey(int keyLength, byte[] password) {
    	PBKDF2Params params = PBKDF2Params.getInstance(new PBES2Parameters(DERSequence.getInstance(epki.getEncryptionAlgorithm().getParameters())).getKeyDerivationFunc().getParameters());
    	byte[] salt = params.getSalt();
    	int iterationCount = params.getIterationCount().intValue();
    	
    	int algLength = hMac.getMacSize();
    	// Ceiling division: keyLength 16 with a 20-byte MAC gives (16+19)/20 = 1 block, while 32
    	// gives (32+19)/20 = 2 blocks, 40 bytes of which 32 are kept.
    	int multiplier = (keyLength + algLength - 1) / algLength;
    	
    	byte[] pad = new byte[algLength * multiplier];
    	byte[] count = new byte[4];

        for (int i = 1; i <= multiplier; i++)
        {
            // The block index becomes a 4-byte big-endian integer that is MACed after the salt;
            // for example, 1 becomes 00 00 00 01.
            intToOctet(count, i);

            pbkdf2Block(password, salt, iterationCount, count, pad, (i - 1) * algLength);
        }
        
        byte[] result = new byte[keyLength];
        System.arraycopy(pad, 0, result, 0, keyLength);
        return result;
    }
    
	/**
	 * Same derivation, but with salt and iteration count passed in instead of read from epki.
	 */
	private byte[] generateDerivedKey(int keyLength, byte[] password, byte[] salt, int iterationCount) {
    	int algLength = hMac.getMacSize();
    	int multiplier = (keyLength + algLength - 1) / algLength;
    	
    	byte[] pad = new byte[algLength * multiplier];
    	byte[] count = new byte[4];
    	
        for (int i = 1; i <= multiplier; i++)
        {
            intToOctet(count, i);

            pbkdf2Block(password, salt, iterationCount, count, pad, (i - 1) * algLength);
        }
        
        byte[] result = new byte[keyLength];
        System.arraycopy(pad, 0, result, 0, keyLength);
        return result;
	}

	/**
	 * Writes in as big-endian into the first four bytes of out, so out must hold at least four.
	 */
	private void intToOctet(byte[] out, int in) {
        out[0] = (byte)(in >>> 24);
        out[1] = (byte)(in >>> 16);
        out[2] = (byte)(in >>> 8);
        out[3] = (byte)(in);
    }

    /**
     * Computes one PBKDF2 block into pad starting at offset. U1 = HMAC(password, salt || count) is
     * copied in, then each later Ui = HMAC(password, U(i-1)) is XORed over it, for iterationCount
     * MACs in total.
     */
    private void pbkdf2Block(byte[] password, byte[] salt, int iterationCount, byte[] count, byte[] pad, int offset) {
    	int algLength = hMac.getMacSize();
    	
        byte[] tmp = new byte[algLength];
        
        hMac.init(new KeyParameter(password));
        // A null salt counts as empty, so only the count is MACed.
        if(salt != null) {
            hMac.update(salt, 0, salt.length);
        }
        hMac.update(count, 0, count.length);
        hMac.doFinal(tmp, 0);
        System.arraycopy(tmp, 0, pad, offset, algLength);
        for (int i = 1; i != iterationCount; i++)
        {
            hMac.init(new KeyParameter(password));
            // tmp is both input and output: update consumes it before doFinal overwrites it with
            // the next U value.
            hMac.update(tmp, 0, tmp.length);
            hMac.doFinal(tmp, 0);

            for (int j = 0; j != tmp.length; j++)
            {
                pad[offset + j] ^= tmp[j];
            }
        }
    }
    
    /**
     * The style only chooses how the password string becomes bytes before decrypt(byte[]) runs;
     * the stored algorithm identifier still decides the actual scheme.
     */
    public void decrypt(String password, PBEKeyDerivation alg)
        throws InvalidKeySpecException, Exception {
        if (alg instanceof PKCS5KeyDerivation) {
            decrypt(password.getBytes());
        } else if (alg instanceof PKCS12KeyDerivation) {
            try {
                // PKCS#12 password form: UTF-16 big-endian without a byte-order mark, plus two
                // zero bytes, so "ab" becomes 00 61 00 62 00 00.
                byte[] passwordBytes= password.getBytes("UnicodeBigUnmarked");
                byte[] bytes= new byte[passwordBytes.length + 2];
                System.arraycopy(passwordBytes, 0, bytes, 0, passwordBytes.length);
                bytes[passwordBytes.length] = 0;
                bytes[passwordBytes.length + 1] = 0;
                decrypt(bytes);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        else {
            throw new IllegalArgumentException("Unsupported PBEKeyDerivation");
        }
    }
    
    /**
     * DER encoding of epki, as produced by encrypt or parsed by the byte constructor.
     */
    public byte[] getEncoded()
    {
        return epki.getDEREncoded();
    }

    /**
     * Null until the key constructor or a successful decrypt has set it.
     */
    public PrivateKey getPrivateKey()
    {
        return priv;
    }

    public byte[] getRandom()
    {
        return randomNum;
    }
    
    /**
     * Dotted identifier text of the stored encryption algorithm; this is the value decrypt
     * branches on.
     */
    public String getKeyEncAlgorithm() {
    	return epki.getEncryptionAlgorithm().getObjectId().getId();
    }
    
    /**
     * PKCS#5-style derivation: the password followed by the salt is hashed repeatedly, and the
     * leading or trailing bytes of the final digest become key material.
     */
    class PKCS5KeyDerivation implements PBEKeyDerivation
    {
        MessageDigest md;
        /**
         * Default output length, equal to the size of a SHA-1 digest.
         */
        int keyLen = 20 /* sha160 */;

        public PKCS5KeyDerivation()
        {
            this("SHA1");
        }

        public PKCS5KeyDerivation(String digestAlg)
        {
            try {
                // If the digest lookup throws, the exception is printed and md stays null, which
                // generateKey then reports as NullPointerException.
                md = MessageDigest.getInstance(digestAlg, "ZenveTia_advance");
            } catch (Exception e) {
                e.printStackTrace();
            }
            
        }
        
        public PKCS5KeyDerivation(MessageDigest md)
        {
            this.md = md;
        }

        public byte[] generateKey(Key key, AlgorithmParameterSpec params)
            throws InvalidKeyException, InvalidAlgorithmParameterException
        {
            return generateKey(1, md, key, params, keyLen);
        }

        // mode 1: 키 생성, mode 2: 해시 결과의 마지막 8바이트 사용
        public byte[] generateKey(int mode, MessageDigest md, Key key,
            AlgorithmParameterSpec params, int length)
            throws InvalidKeyException, InvalidAlgorithmParameterException
        {
            // Modes 1 and 2 select which end of the digest is copied; any other mode is rejected
            // before hashing starts.
            if (mode<=0 || mode>2)
                throw new IllegalArgumentException("Key generate mode not specified.");

            if (md==null)
                throw new NullPointerException("Message Digest not specified.");

            if (!(key instanceof PBEKey))
                throw new InvalidKeyException("Not PBE Key.");

            if (!(params instanceof PBEParameterSpec))
                throw new InvalidAlgorithmParameterException("PBE parameters is wrong.");

            byte[] generatedKey= new byte[length];
            byte[] password= ((PBEKey)key).getEncoded();
            PBEParameterSpec pbeParams= (PBEParameterSpec)params;
            byte[] salt= pbeParams.getSalt();
            int n= pbeParams.getIterationCount();

            // Example: a 6-byte password and an 8-byte salt give 14 bytes hashed once, then each
            // later round hashes the previous 20-byte digest. With an iteration count of zero,
            // hashData stays the plain concatenation.
            byte[] hashData= new byte[password.length + salt.length];
            System.arraycopy(password, 0, hashData, 0, password.length);
            System.arraycopy(salt, 0, hashData, password.length, salt.length);
            for (int i= 0; i < n; i++)
            {
                md.update(hashData);
                hashData= md.digest();
            }
            if (mode== 1)
            {
                System.arraycopy(hashData, 0, generatedKey, 0, length);
            }
            else if (mode==2)
            {
               // Mode 2 copies from the last 8 digest bytes, so its length is at most 8; mode 1
               // copies from the start and needs a length no larger than the digest.
               System.arraycopy(hashData, hashData.length - 8, generatedKey, 0, length);
            }
            else
                throw new IllegalArgumentException("Unrecogisned or unsupported mode");

            return generatedKey;
        }
    }

    /**
     * PKCS#12-style derivation. It hashes a diversifier block filled with the mode value, followed
     * by salt and password each repeated to a multiple of the hash block size. Each of c rounds
     * hashes iteratively and then updates the input blocks for the next round.
     */
    public class PKCS12KeyDerivation implements PBEKeyDerivation
    {

        public byte[] generateKey(int mode, MessageDigest md, Key key,
                AlgorithmParameterSpec params, int length)
                throws InvalidKeyException, InvalidAlgorithmParameterException
        {
            // Modes 1 to 3 are accepted; the mode value only sets the diversifier byte.
            if (mode<=0 || mode> 3)
                throw new IllegalArgumentException("Unrecognise or unsupported Mode");
    
            if (!(key instanceof PBEKey))
                throw new InvalidKeyException("Not a PBE Key");
    
            if (!(params instanceof PBEParameterSpec))
                throw new InvalidAlgorithmParameterException("Not PBE parameters");
    
            byte[] password= ((PBEKey)key).getEncoded();
            PBEParameterSpec pbeParams= (PBEParameterSpec)params;
            byte[] salt= pbeParams.getSalt();
            int iterationCount= pbeParams.getIterationCount();
    
            // Both sizes come from the digest's algorithm name; names outside the four listed give
            // 0.
            int v= getMessageDigestBlockSize(md);     // 해시 블록 크기(바이트) -> v
            int u= getMessageDigestOutputSize(md);    // 해시 출력 크기(바이트) -> u

            // Holds v*u bytes, for example 64*20 = 1280 for "SHA", but each round writes only one
            // u-byte slice and only the first length bytes are returned.
            byte[] generatedKey= new byte[v * u];
    
            int t, c, i;
    
            byte[] diversifier= new byte[v];
            byte[] hashResult= new byte[v]; // Hash result value of I
            byte[] blockI;
            byte[] iData;                   // I Data Block
    
            // Step 1. diversifier 블록을 mode 값으로 채운다.
            for (i=0; i<v; i++)
                diversifier[i]= (byte)mode;
    
            // Step 2. Salt(S)와 Password(P)를 v의 배수 길이로 늘여 이어 붙여 "I"를 구한다.
            // I = S + P
            ByteArrayOutputStream output= new ByteArrayOutputStream();
            try
            {
                if (salt.length!=0)
                {
                    // Example with v = 64: an 8-byte salt gives t = 64, written as 8 full copies
                    // plus 64 % 8 = 0 extra bytes. An empty salt contributes nothing.
                    t= (int)Math.ceil((double)salt.length / (double)v)*v;  // S의 확장 길이
    
                    for (i=0; i<(t/salt.length); i++)
                    {
                        output.write(salt);
                    }
    
                    // Writes the partial copy that tops the repetition up to exactly t bytes.
                    output.write(salt, 0, (t%salt.length));
                }
    
                if (password.length!=0)
                {
                    // Example: a 10-byte password with v = 64 gives t = 64, so 6 full copies
                    // followed by the first 4 bytes.
                    t= (int)Math.ceil((double)password.length/(double)v)*v;  // P의 확장 길이
    
                    for (i=0; i<(t/password.length); i++)
                    {
                        output.write(password);
                    }
    
                    // Same top-up for the password part.
                    output.write(password, 0, (t%password.length));
                }
            }
            catch (Exception exp)
            {
                exp.printStackTrace();
            }
            iData= output.toByteArray();

            try {
                output.close();
            } catch (IOException e) {
            }
    
            // Step 3. c = [ length / u ] 개의 블록을 반복 해시로 생성한다.
            c= (int)Math.ceil((double)length/(double)u);
    
            // The round count is ceil(length / u); for example, length 24 with u = 20 gives 2
            // rounds.
            for (i=0; i<c; i++)
            {
                md.reset();
                md.update(diversifier);
                md.update(iData);
    
                for (int j=1; j<iterationCount; j++)
                {
                    hashResult= md.digest();
                    md.reset();
                    md.update(hashResult);
                }
    
                hashResult= md.digest();
    
                blockI= new byte[v];
    
                // 해시 결과를 반복하여 v 바이트 블록 B를 채운다.
                for (int j=0; j<(v/u); j++)
                {
                    System.arraycopy(hashResult, 0, blockI, j*u, hashResult.length);
                }
                // B is filled with v/u whole copies of the hash and then its first v%u bytes: for
                // v = 64 and u = 20, that is three copies at 0, 20 and 40 and 4 bytes at 60.
                System.arraycopy(hashResult, 0, blockI, (v/u)*u, (v%u));
    
                // Round i writes the first u bytes of B at offset i*u, so consecutive rounds lie
                // end to end.
                System.arraycopy(blockI, 0, generatedKey, i*u, u);
    
                // I의 각 v 바이트 블록 Ij를 (B + 1 + Ij)로 갱신한다.
                for (int j=1;j<(iData.length-1); j+=v)
                {
                    byte[] ij= new byte[v];
                    System.arraycopy(iData, j-1, ij,  0, v);
    
                    // I0 + B + 1 mod 2n
                    byte[] res= new BigInteger(1, blockI)
                                        .add(BigInteger.ONE)
                                        .add(new BigInteger(1, ij))
                                        .toByteArray();
    
                    // BigInteger may add a sign byte or an overflow byte. Keeping only the low v
                    // bytes makes the sum modulo 2 to the power 8v, and the zero fill pads a
                    // shorter result on the left.
                    int len= Math.min(res.length, v);
                    Arrays.fill(iData, j-1, j-1+v, (byte) 0);
                    System.arraycopy(res, res.length - len, iData, j-1+v-len, len);
                }
            }
    
            // LAST STEP : 생성된 key에서 요청한 길이만큼 잘라낸다.
            byte[] result= new byte[length];
            // Cuts the requested length from the front of the concatenated round outputs.
            System.arraycopy(generatedKey, 0, result, 0, length);
    
            return result;
        }
    
        /**
         * Block size in bytes for the four digest names listed.
         */
        int getMessageDigestBlockSize(MessageDigest md)
        {
            if (md.getAlgorithm().equals("SHA"))
                return 64 /* SHA_BLOCK */;
            else if (md.getAlgorithm().equals("MD5"))
                return 64 /* MD5_BLOCK */;
            else if (md.getAlgorithm().equals("MD2"))
                return 64 /* MD2_BLOCK */;
            else if (md.getAlgorithm().equals("HAS160"))
                return 64 /* HAS_BLOCK */;
    
            return 0;
        }

        /**
         * Digest length in bytes for the same four names.
         */
        int getMessageDigestOutputSize(MessageDigest md)
        {
    
            if (md.getAlgorithm().equals("SHA"))
                return 20 /* SHA_DIGEST_LENGTH */;
            else if (md.getAlgorithm().equals("MD5"))
                return 16 /* MD5_DIGEST_LENGTH */;
            else if (md.getAlgorithm().equals("MD2"))
                return 16 /* MD2_DIGEST_LENGTH */;
            else if (md.getAlgorithm().equals("HAS160"))
                return 20 /* HAS160_DIGEST_LENGTH */;
    
            return 0;
        }

    }
}

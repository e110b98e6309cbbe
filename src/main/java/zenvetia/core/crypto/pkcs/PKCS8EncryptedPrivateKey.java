package zenvetia.core.crypto.pkcs;

import java.security.AlgorithmParameters;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;

import zenvetia.core.crypto.asn1.Asn1Exception;
import zenvetia.core.crypto.asn1.Asn1Integer;
import zenvetia.core.crypto.asn1.Asn1Object;
import zenvetia.core.crypto.asn1.Asn1OctetString;
import zenvetia.core.crypto.asn1.Sequence;
import zenvetia.core.crypto.x509.AlgorithmId;
import javax.crypto.Cipher;
import javax.crypto.spec.PBEParameterSpec;
import zenvetia.core.provider.ZenveTia;
import zenvetia.core.provider.pbe.PBEKey;
import zenvetia.core.provider.rsa.RSAPrivateCrtKey;

/**
 * This class parses encrypted PKCS#8 PrivateKeyInfo.
 * ASN.1 structure of encrypted PKCS#8 PrivateKeyInfo is :
 * <p>EncryptedPrivateKeyInfo ::= SEQUENCE {
 * <br>encryptionAlgorithm     AlgorithmIdentifier,
 * <br>encryptedData      EncryptedData of PrivateKeyInfo }
 * <p>This class parses EncryptionAlgorithm and invokes Cipher to decode
 * the key. The parameters of PBE are automatically determined.
 */
public class PKCS8EncryptedPrivateKey {
	
	private EncryptedPrivateKeyInfo epki=null;
	private int ITERATION_COUNT=1024;
	private int SALT_LENGTH=8;
	private PrivateKey priv=null;
	static Class pbeParameterSpecClass;
	private byte[] randomNum;
	
	public PKCS8EncryptedPrivateKey(PrivateKey privkey){
		priv=privkey;
	}
	
	/**
	 * Checks that the top level decodes as a SEQUENCE before the full parse.
	 */
	public PKCS8EncryptedPrivateKey(byte[] encryptedPrivateKeyInfo) throws Asn1Exception{
		((Sequence)Asn1Object.decode(encryptedPrivateKeyInfo)).getComponents();
		
		try{
			epki=new EncryptedPrivateKeyInfo(encryptedPrivateKeyInfo);
		}catch(ClassCastException e){
			e.printStackTrace();
			// epki stays null when the cast fails.
			return;
		}
	}
	/**
	 * Decrypt the private key with a text password.
	 * @param pwd password
	 * @throws InvalidKeySpecException
	 * @throws Exception
	 */
	public void decrypt(String pwd) throws InvalidKeySpecException, Exception{
		// getBytes uses the platform default charset, so non-ASCII passwords can give different
		// key bytes on different platforms.
		decrypt(pwd.getBytes());
	}	
	/**
	 * Decrypt the private key with a binary password.
	 * @param pwd password
	 * @throws InvalidKeySpecException
	 * @throws Exception
	 */
	public void decrypt(byte[] pwd) throws InvalidKeySpecException, Exception{
		
		// PBES2 is refused here; only the four OIDs below are accepted.
		if(epki.getEncryptionAlgorithm().getOid().equals("1.2.840.113549.1.5.13")) {			// PKCS#5 PBES v2
			throw new Exception("Unknown private key type. please check private key file.");
		}else{
			try{
				//decode
				byte[] keyData 
					= epki.getEncryptedKey();
	
				AlgorithmId alg   
					= epki.getEncryptionAlgorithm();
				
				Cipher c;
				
				// Each accepted OID maps to a provider cipher name; the two SEED OIDs map to
				// different names.
				if(alg.getOid().equals("1.2.410.200004.1.15")) {			 // pbeWithSHA1AndSEED-CBC
					c = Cipher.getInstance("PBEwithSHA1andSEED-CBC2",ZenveTia.getProviderName());
				} else if(alg.getOid().equals("1.2.840.113549.1.5.3")) {	// pbeWithMD5AndDES-CBC
					c = Cipher.getInstance("PBEwithMD5andDES-CBC",ZenveTia.getProviderName());
				} else if(alg.getOid().equals("1.2.840.113549.1.12.1.3")){ // pbeWithSHA1AndDES3_KeyTripleDES_CBC
					c = Cipher.getInstance("PBEwithSHAandDESede-CBC",ZenveTia.getProviderName());
				} else if(alg.getOid().equals("1.2.410.200004.1.4")){ // pbeWithSHA1AndSEED-CBC
					c = Cipher.getInstance("PBEwithSHA1andSEED-CBC",ZenveTia.getProviderName());
				}else{
					throw new InvalidKeySpecException("Unknown encryption algorithm!!");
				}
			
				PBEParameterSpec pbeParamSpec;
				try {
					AlgorithmParameters al = alg.getParams();
					
					// The PBEParameterSpec class is looked up once and cached in a static field.
					Class specClass = pbeParameterSpecClass;
			        if (specClass == null) {
			            try {
			                specClass = Class.forName("javax.crypto.spec.PBEParameterSpec");
			            }
			            catch (ClassNotFoundException ex) {
			                throw new NoClassDefFoundError(ex.getMessage());
			            }
			            pbeParameterSpecClass = specClass;
			        }
					
					pbeParamSpec = (PBEParameterSpec) al.getParameterSpec(specClass);
				} catch (Exception e) {
					// fall back to reading salt and iteration count from the raw parameters
					Sequence seq 
						= (Sequence)Asn1Object.decode((alg.getp()));
							
					// Parameters are read by position: salt OCTET STRING, then iteration count
					// INTEGER.
					Asn1OctetString salt
						= (Asn1OctetString) seq.getComponents().elementAt(0);
					Asn1Integer iterationCount 
						= (Asn1Integer) seq.getComponents().elementAt(1);
					pbeParamSpec 
						= new PBEParameterSpec(salt.getOctets(), iterationCount.getInt());
				}
		        
				c.init(Cipher.DECRYPT_MODE, new PBEKey(pwd),pbeParamSpec);
		
				byte[] encodedKeyInfo = c.doFinal(keyData);
				PrivateKeyInfo pki=new PrivateKeyInfo(encodedKeyInfo);
				this.randomNum=pki.getRandom();
				// The decrypted payload must be a PrivateKeyInfo, and its key is always decoded as
				// an RSA CRT key.
				this.priv= new RSAPrivateCrtKey(pki.getEncodedKey());	
			} catch (Exception e){
				// Every failure here, including the unknown-algorithm case, reaches the caller
				// with this password message.
				throw new Exception("private key decoding failed. please check password.",e);
			}
		}
	}
	/**
	 * Get the decoded private key.
	 */
	public PrivateKey getPrivateKey(){
		return priv;
	}
	/**
	 * Get the private key related random numbers.
	 */
	public byte[] getRandom(){
		return this.randomNum;
	}
	
	public String getKeyEncAlgorithm(){
		return epki.getEncryptionAlgorithm().getOid();
	}
}

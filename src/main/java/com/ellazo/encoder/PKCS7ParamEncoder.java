/*
 * Builds a PKCS#7 message over a parameter string. Callers load a signer certificate and private
 * key with one of the init methods, queue name=value pairs with addParameter or addParameters, and
 * then call an encode method. encode joins the queued pairs and either signs them or signs and
 * envelopes them for a recipient certificate. It stores the DER bytes and the encoded string,
 * which getDEREncoded and toString return. Errors in init and encode are printed rather than
 * thrown, so a failed step leaves the earlier field values in place.
 */
package com.ellazo.encoder;

import com.sg.welleza.api.SGAPI;
import com.sg.welleza.api.crypto.SGBase64;
import com.sg.welleza.api.crypto.SGFile;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.SGKeyFactory;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.pkcs7.P7Utillities;
import com.sg.welleza.api.pkcs7.SGSignedAndEnvelopedDataGenerator;
import com.sg.welleza.api.pkcs7.SGSignedDataGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

public class PKCS7ParamEncoder 
{
    static {
        // Runs once when the class loads, before any instance uses the SGAPI classes.
        SGAPI.init();
    }
    
    private SGCertificate       signCert;
    private SGPrivateKey        signPri;
    private byte[]              PKCS7DerEncode;
    private String              strPKCS7Data;
    
    String digestAlgorithm = "";
    String strOrgData = "";
    byte[] byteCert = null;
    StringBuffer sb = null;
    List orgList;
    
    String Rvalue;

    public PKCS7ParamEncoder () {
        PKCS7DerEncode = null;
        strPKCS7Data = "";
    }
    
    public PKCS7ParamEncoder (String kAlg) {
        PKCS7DerEncode = null;
        strPKCS7Data = "";
        digestAlgorithm = kAlg;
    }

    public void init( String path , String pwd ) {
    	
    	// The directory must hold files named exactly signCert.der and signPri.key.
    	String signcert = path + File.separator + "signCert.der";
    	String signkey = path + File.separator + "signPri.key";
    	
    	init(signcert, signkey, pwd);
    }
    
    public void init( String CrtPath, String ksPath, String ksPwd ) {
        
    	try {
			//1. 전자서명용 공인인증서 설정		
			SGCertificate cert = SGCertificateFactory.getInstance().generateCertificate( new FileInputStream(CrtPath) );
			
			//2. 전자서명용 개인키 설정
			byte [] kb = SGFile.readBytes(ksPath);
			SGKeyFactory kfac = SGKeyFactory.getInstance();
			SGPrivateKey key = kfac.generatePrivate(1, kb, ksPwd);

			// Reached only when both the certificate and the key load. On any exception, signCert
			// and signPri keep their previous values.
			init ( cert, key );
			
       } catch (Exception e) {
            System.out.println( e.toString() );
            e.printStackTrace();
        }	
    }
    
    public void init( SGCertificate aValue , SGPrivateKey bValue ) {
        
    	signCert = aValue;
    	signPri = bValue;
		
        // A digest given to the constructor is kept; otherwise the digest is chosen from the
        // certificate.
        if(digestAlgorithm == "" || digestAlgorithm.equals(""))
        	digestAlgorithm_init();
    }
    
    public void digestAlgorithm_init() {
		digestAlgorithm = "SHA1";
		// Matches on the lowercased signature algorithm name. For example, "SHA256withRSA" becomes
		// "sha256withrsa", which contains "sha256with" and gives "SHA-256". A name with neither
		// marker keeps "SHA1".
		if(signCert.getSigAlgName().toLowerCase().indexOf("sha1with") > -1 )
			digestAlgorithm = "SHA1";	
		else if(signCert.getSigAlgName().toLowerCase().indexOf("sha256with") > -1 )
			digestAlgorithm = "SHA-256";
	}
    
    public String getCertRandomValue() {
		
		// Needs a key from init, because signPri is null before init and after certReSet.
		Rvalue = SGBase64.encode( signPri.getRandom() );
        		
		return Rvalue;
	}
    
    public void addParameter( String str_a , String str_b ) {
    	
    	if(orgList == null)
    		orgList = new ArrayList();
    	
    	// Pairs are kept in call order. Nothing is escaped, so a value holding "=", "&" or "|"
    	// blends into the separators.
    	orgList.add(str_a + "=" + str_b);
    }
    
    public void addParameters( String str_a , String[] strArr ) {
    	
    	StringBuffer sb = new StringBuffer();
    	// Values are joined with "&": ("k", {"a","b"}) adds "k=a&b", and an empty array adds "k=".
    	for(int i=0; i<strArr.length; i++){
    		sb.append( strArr[i] );
    		if(i < strArr.length - 1)
    			sb.append( "&" ); 
    	}
    	
    	this.addParameter( str_a , sb.toString() );
    }
    
    private void setOrgData( List orgList ) {
    	
    	if(sb == null)
    		sb = new StringBuffer();
    	
    	// Entries are joined with "|", so "x=1" and "y=2" give "x=1|y=2".
    	for(int i=0;i<orgList.size();i++){
    		
    		sb.append( orgList.get(i) );
    		if(i<orgList.size()-1)
    			sb.append( "|" );
    	}
    	
    	strOrgData = sb.toString();
    }
    
    public void encode() {
        
        try {
        	// With no parameters added, orgList is null, so this call throws inside the try and
        	// the exception is only printed.
        	setOrgData( orgList );
        	
            SGSignedDataGenerator gen = new SGSignedDataGenerator(digestAlgorithm);
            gen.init();

            gen.addSignerCertificate(signCert, signPri);
            // The text is turned into bytes with the platform default charset.
            gen.update(strOrgData.getBytes());
            
            PKCS7DerEncode  = gen.getEncoded();
            strPKCS7Data    = gen.getEncodedString();
        } catch(Exception e) {
            System.out.println(e.toString() );
        }
    }
    
    public void encode( SGCertificate encCert ) {
        
        try{
        	setOrgData( orgList );
        	
            SGSignedAndEnvelopedDataGenerator gen = 
                new SGSignedAndEnvelopedDataGenerator("SEED/CBC/PKCS5", digestAlgorithm);
            gen.init();

            gen.addRecipient(encCert);
            gen.addSignerCertificate(signCert, signPri);
            gen.update( strOrgData.getBytes());
            // doFinal comes after the recipient, signer and data are set, and before the encoded
            // output is read.
            gen.doFinal();
            
            PKCS7DerEncode = gen.getEncoded();
            strPKCS7Data = gen.getEncodedString();
        } catch(Exception e) {
            System.out.println( e.toString() );
            e.printStackTrace();
        }
    }
    
    public void encode( String byBase64Cert ) {
        
        byteCert = SGBase64.decode( byBase64Cert );
        
        try {
			encode( SGCertificateFactory.getInstance().generateCertificate(byteCert) );	
		} catch (Exception e) {
			System.out.println( e.toString() );
			e.printStackTrace();
		}
        
    }
    
    public byte[] getDEREncoded()   {   
    	return PKCS7DerEncode; 
    }
    
    
    @Override
    public String toString()         
    { 
    	// Rebuilds the PEM text from the DER bytes on each call and overwrites strPKCS7Data.
    	strPKCS7Data = P7Utillities.toPEM(PKCS7DerEncode);
    	return strPKCS7Data; 
    }

    public void certReSet() {
    	// Only the signer is cleared. digestAlgorithm stays, so a later init with another
    	// certificate keeps the earlier choice.
    	signCert = null;
    	signPri = null;
    }
    
}

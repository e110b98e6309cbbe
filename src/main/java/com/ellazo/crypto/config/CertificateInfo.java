/*
 * Parses the Certificates XML element into Certificate entries, each keyed by its id attribute.
 * Every Certificate entry holds its directory, the file names of the sign and km certificate and
 * key, its keystore type and name, and its Password settings. The map gives lookup by id, and the
 * ordering list keeps document order so the first certificate can serve as the default. The dir
 * attribute is resolved through GlobalProperties, so any ${name} variables it uses must be defined
 * before this runs.
 */
package com.ellazo.crypto.config;

import com.sg.welleza.common.util.XmlUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class CertificateInfo {
	HashMap 	certMap  = new HashMap();
	ArrayList ordering = new ArrayList();

	/**
	 * Holds a certificate's password source: an encode attribute plus optional FileName and
	 * TextData child values.
	 */
	public static class Password {
		private String encodeType ;
		private String fileName ;
		private String textData ;

		public Password(Element element) {
			if (!element.getTagName().equals("Password")){
				throw new IllegalArgumentException("Illegal Configuration Data, Not Algorithm Element ,TagName=" + element.getTagName()) ;
			}

			encodeType        = element.getAttribute("encode") ;
			fileName = XmlUtils.getChildElementValue(element, "FileName") ;
			textData = XmlUtils.getChildElementValue(element, "TextData") ;
		}

		/**
		 * @return encodeType을 리턴합니다.
		 */
		public String getEncodeType() {
			return encodeType;
		}
		/**
		 * @return fileName을 리턴합니다.
		 */
		public String getFileName() {
			return fileName;			
		}
		/**
		 * @return textData을 리턴합니다.
		 */
		public String getTextData() {
			return textData;
		}
	}

	public static class Certificate {
		private String    id ;
		private String    type ;
		private String    dir ;
		private String		signKeyFileName  ;
		private String		signCertFileName ;
		private String	  kmKeyFileName    ;
		private String		kmCertFileName   ;
		private String		keyStoreType  ;
		private String		keyStoreName ;
		private Password  password ;

		/**
		 * Sets defaults first, then overrides them from attributes and Resource children. The
		 * tag-name check comes after the defaults, so a wrong element still throws before any
		 * field is read from it.
		 */
		public Certificate(Element element) {
			// Defaults below stay where the attribute is absent.
			type                = "NPKI" ;
			dir                 = "."  ;

			signCertFileName = "signCert.der" ;
			signKeyFileName  = "signPri.key" ;

			kmCertFileName = "kmCert.der" ;
			kmKeyFileName  = "kmPri.key" ;

			keyStoreType  = "pkcs8" ;
			keyStoreName = null ;

			
			if (!element.getTagName().equals("Certificate")){
				throw new IllegalArgumentException("Illegal Configuration Data, Not Algorithm Element ,TagName=" + element.getTagName()) ;
			}
			
			id                  = element.getAttribute("id");
			type                = element.hasAttribute("type") ? element.getAttribute("type") : type ;
			keyStoreType  = element.hasAttribute("keystore") ? element.getAttribute("keystore") : keyStoreType ;
			// Only dir gets ${name} substitution. Type and keystore are taken as written.
			dir                 = element.hasAttribute("dir") ? GlobalProperties.getInstance().getGlobalValue(element.getAttribute("dir")) : dir ;

			
			List resourceList = XmlUtils.getChildElements(element, "Resource");
			for (int i = 0; i < resourceList.size(); i++) {
				Element resource = (Element)resourceList.get(i);
				String tmp = resource.getAttribute("type");
				if(tmp != null){
					// Resource types are matched in any letter case. Any other type is skipped. A
					// matching Resource with a missing certFile or keyFile stores "" and replaces
					// the default file name.
					if(tmp.equalsIgnoreCase("sign")){
						signCertFileName = resource.getAttribute("certFile");
						signKeyFileName  = resource.getAttribute("keyFile");						
					}else if(tmp.equalsIgnoreCase("km")){
						kmCertFileName   = resource.getAttribute("certFile");
						kmKeyFileName    = resource.getAttribute("keyFile") ;
					}else if(tmp.equalsIgnoreCase("keystore")){
						// Without a Resource of type keystore, keyStoreName stays null.
						keyStoreName = resource.getAttribute("filename") ;
					}
					
				}

			}
			// Only the first Password child is read. The Password constructor rejects any element
			// whose tag is not Password.
			password = new Password(XmlUtils.getFirstChildElement(element, "Password")) ;
		}

		/**
		 * @return keyStoreName을 리턴합니다.
		 */
		public String getKeyStoreName() {
			return keyStoreName;
		}

		/**
		 * @return keyStoreType을 리턴합니다.
		 */
		public String getKeyStoreType() {
			return keyStoreType;
		}

		
		/**
		 * @return id을 리턴합니다.
		 */
		public String getId() {
			return id;
		}
		/**
		 * @return type을 리턴합니다.
		 */
		public String getType() {
			return type;
		}
		/**
		 * @return signKeyFileName을 리턴합니다.
		 */
		public String getSignKeyFileName() {
			return signKeyFileName;
		}
		/**
		 * @return signCertFileName을 리턴합니다.
		 */
		public String getSignCertFileName() {
			return signCertFileName;
		}
		/**
		 * @return dir을 리턴합니다.
		 */
		public String getDir() {
			return dir;
		}
		/**
		 * @return kmKeyFileName을 리턴합니다.
		 */
		public String getKmKeyFileName() {
			return kmKeyFileName;
		}
		/**
		 * @return kmCertFileName을 리턴합니다.
		 */
		public String getKmCertFileName() {
			return kmCertFileName;
		}
		
		public Password getPassword(){
			return password ;
		}

	}

	public CertificateInfo(Element element) {
		if (!element.getTagName().equals("Certificates"))
			throw new IllegalArgumentException("Illegal Configuration Data, Not Crypto Element");
		
		
		List certList = XmlUtils.getChildElements(element, "Certificate");
		for (int i = 0; i < certList.size(); i++) {
			Element certElement = (Element) certList.get(i);
			Certificate certInfo = new Certificate(certElement) ;
			// With duplicate ids, the map keeps the last Certificate, but ordering lists the id
			// once per occurrence.
			ordering.add(certInfo.getId()) ;
			certMap.put(certInfo.getId(),certInfo) ;
		}
	}
	/**
	 * The argument is looked up as a Certificate id. An unknown id gives null.
	 */
	public Certificate getCertificate(String signingAlgorithm) {
		return (Certificate)certMap.get(signingAlgorithm) ;
	}
	public Certificate getDefaultCertificate() {
		// Returns the first Certificate in document order. With no Certificate children,
		// ordering.get(0) throws IndexOutOfBoundsException.
		return (Certificate)certMap.get(ordering.get(0)) ;
	}
	public Map CertificateMap(){
		// Returns the live internal map, so callers can change this object's contents.
		return certMap ;
	} 
	public List getCertificateIds() {
		return ordering ;
	}
}

/*
 * Reads one CertValidation XML element into settings for certificate path validation. These are
 * the policy and revocation flags, an optional LDAP address and port, trust anchor file names,
 * initial policies, and an optional cache path. File names and the cache path go through
 * GlobalProperties.getGlobalValue, so ${name} references to global variables are resolved while
 * parsing. For that to work, GlobalProperties must already hold the Properties section. Every
 * value is fixed once the constructor returns; the class has no setters.
 */
package com.ellazo.crypto.config;

import com.sg.welleza.common.util.XmlUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class CertValidation {
	/**
	 * Revocation checking is on by default. The other three policy flags default to off.
	 */
	private boolean revocationEnabled = true;
	private boolean policyMappingInhibited = false;
	private boolean explicitPolicyRequired = false;
	private boolean anyPolicyInhibited = false;
	private boolean cacheEnabled = false;
	private String cachePath = null;
	private ArrayList trustAnchors = new ArrayList();
	private ArrayList initialPolicies= new ArrayList();
	private String ldapAddress = null;
	/**
	 * Used only when the config has no LDAP element. When an LDAP element is present, the port
	 * comes from its port attribute.
	 */
	private int ldapPort = 389;
	
	public CertValidation(Element element) {
		if (!element.getTagName().equals("CertValidation")) 
			throw new IllegalArgumentException("Illegal Configuration Data, Not CertValidation Element");

		// An absent attribute keeps the default.
		revocationEnabled = element.hasAttribute("revocationEnabled") ? getBoolean(element.getAttribute("revocationEnabled")) : revocationEnabled;
		policyMappingInhibited = element.hasAttribute("policyMappingInhibited") ? getBoolean(element.getAttribute("policyMappingInhibited")) : policyMappingInhibited;
		explicitPolicyRequired = element.hasAttribute("explicitPolicyRequired") ? getBoolean(element.getAttribute("explicitPolicyRequired")) : explicitPolicyRequired;
		anyPolicyInhibited = element.hasAttribute("anyPolicyInhibited") ? getBoolean(element.getAttribute("anyPolicyInhibited")) : anyPolicyInhibited;
		
		Element ldapElement = XmlUtils.getFirstChildElement(element, "LDAP");
		
		if(ldapElement != null){
			ldapAddress = ldapElement.getAttribute("address");
			// The DOM returns "" for an absent attribute, so an LDAP element without a port
			// attribute makes parseInt throw NumberFormatException.
			ldapPort = Integer.parseInt(ldapElement.getAttribute("port"));
		}

		Element trustAnchorElement = XmlUtils.getFirstChildElement(element, "TrustAnchor");
		List trustAnchorList = XmlUtils.getChildElements(trustAnchorElement, "X509Certificate");
		for (int i = 0; i < trustAnchorList.size(); i++) {
			Element trustAnchor = (Element) trustAnchorList.get(i);
			// Each entry is the filename attribute with one ${name} reference substituted.
			// Example: with home.dir set to "/opt/x", "${home.dir}/ca.der" becomes
			// "/opt/x/ca.der".
			trustAnchors.add(GlobalProperties.getInstance().getGlobalValue(trustAnchor.getAttribute("filename")));
		}
		
		// Every InitialPolicies child element adds its text, in document order, as one policy.
		List policyList = XmlUtils.getChildElements(element, "InitialPolicies");
		for (int i = 0; i < policyList.size(); i++) {
			Element certPolicy = (Element) policyList.get(i);
			initialPolicies.add(XmlUtils.getNodeValue(certPolicy));
		}
		
		Element cacheElement = XmlUtils.getFirstChildElement(element, "Cache");
		// Without a Cache element the cache stays disabled.
		if (cacheElement == null) return;
		cacheEnabled = cacheElement.hasAttribute("enable") ? getBoolean(cacheElement.getAttribute("enable")) : cacheEnabled;
		Element cacheChild = XmlUtils.getFirstChildElement(cacheElement, "Path");
		// Reads the text of the first Path child and resolves ${name} in it. cachePath is set from
		// the Cache element even when enable is false.
		cachePath = GlobalProperties.getInstance().getGlobalValue(XmlUtils.getNodeValue(cacheChild));
	}

	/**
	 * Only "true", in any letter case, gives true. "yes", "1" and "" all give false.
	 */
	boolean getBoolean(String value) {
		if (value.equalsIgnoreCase("true")) return true;
		else return false;
	}

	/**
	 * @return revocationEnabled을 리턴합니다.
	 */
	public boolean isRevocationEnabled() {
		return revocationEnabled;
	}
	/**
	 * @return policyMappingInhibited을 리턴합니다.
	 */
	public boolean isPolicyMappingInhibited() {
		return policyMappingInhibited;
	}
	/**
	 * @return explicitPolicyRequired을 리턴합니다.
	 */
	public boolean isExplicitPolicyRequired() {
		return explicitPolicyRequired;
	}
	/**
	 * @return anyPolicyInhibited을 리턴합니다.
	 */
	public boolean isAnyPolicyInhibited() {
		return anyPolicyInhibited;
	}
	
	public boolean isCacheEnabled() {
		return cacheEnabled;
	}
	/**
	 * @return the cachePath
	 */
	public String getCachePath() {
		return cachePath;
	}
	/**
	 * @return trustAnchors을 리턴합니다.
	 */
	public ArrayList getTrustAnchors() {
		// Returns the internal list itself, not a copy, so changes made by the caller are seen
		// here too.
		return trustAnchors;
	}
	/**
	 * @return initialPolicies을 리턴합니다.
	 */
	public ArrayList getInitialPolicies() {
		return initialPolicies;
	}
	public String getLdapAddress() {
		return ldapAddress;
	}
	public int getLdapPort() {
		return ldapPort;
	}
}

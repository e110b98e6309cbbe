/*
 * Holds, in one process-wide instance, the metadata from the Properties section of the
 * configuration, together with a table of named variables. Each variable is stored twice: by name
 * in variables, and as "${name}" in keywords. setVariable and init keep these two maps in step.
 * getGlobalValue uses keywords to substitute a variable reference into a string. Other config
 * classes call it when they parse paths and file names, so variables must be loaded before those
 * sections are read.
 */
package com.ellazo.crypto.config;

import com.sg.welleza.common.util.XmlUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

public class GlobalProperties {
	/**
	 * 프로퍼티객체 인스턴스.
	 */
	private static GlobalProperties instance;

	private String version;
	private String issuer;
	private Date created;
	private Date lastModified;
	private String comment;
	
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	
	/**
	 * Maps a "${name}" token to its value. It is filled alongside variables.
	 */
	private HashMap keywords = new HashMap();
	private HashMap variables = new HashMap();

	/**
	* 외부에서 프로퍼티 객체를 얻기위한 메소드 
	*/
	public synchronized static GlobalProperties getInstance() {
		if (instance == null) instance = new GlobalProperties();
		return instance;
	}
	private GlobalProperties() {

		// These timestamps stay at construction time unless init or a setter replaces them.
		created = new Date();
		lastModified = new Date();

	}	
	
	public void init(Element element) {
		if (!element.getTagName().equals("Properties"))		
			throw new IllegalArgumentException(
					"Illegal Configuration Data, Not Properties Element");			

		version = XmlUtils.getChildElementValue(element, "Version");
		issuer = XmlUtils.getChildElementValue(element, "Issuer");
		
		try {
			// Created and LastModified must be in yyyy-MM-dd format. A bad date throws before
			// GlobalVariables is read, so none of the variables are loaded.
			created = dateFormat.parse(XmlUtils.getChildElementValue(element,
					"Created"));
			lastModified = dateFormat.parse(XmlUtils.getChildElementValue(
					element, "LastModified"));
			comment = XmlUtils.getChildElementValue(element, "Comment");

		} catch (ParseException e) {
			throw new IllegalArgumentException("Properties parse error: " + e.getMessage());
		}


		Element globalsElement = XmlUtils.getFirstChildElement(element,
				"GlobalVariables");

		if (globalsElement==null) return;

		List list = XmlUtils.getChildElements(globalsElement, "Property");

		for (int i = 0; i < list.size(); i++) {
			Element propertyElement = (Element) list.get(i);

			String name = propertyElement.getAttribute("name");
			String tmpValue = XmlUtils.getNodeValue(propertyElement);
			// A value can refer to variables defined before it: earlier Property elements or
			// setVariable calls such as home.dir. It cannot refer to later ones.
			String value = getGlobalValue(tmpValue) ;
			// A repeated name overwrites the earlier value in both maps.
			this.keywords.put("${" + name + "}", value);
			this.variables.put(name, value);				
		}
		
	}
	
	public HashMap getVariables() {
		return this.variables;
	}
	
	public String getVariable(String name) {
		return (String)this.variables.get(name);
	}
	
	public void setVariable(String name, String value) {
		this.variables.put(name, value);
		this.keywords.put("${" + name + "}", value);
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String string) {
		version = string;
	}

	public String getIssuer() {
		return issuer;
	}

	public void setIssuer(String string) {
		issuer = string;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date date) {
		created = date;
	}

	public Date getLastModified() {
		return lastModified;
	}

	public void setLastModified(Date date) {
		lastModified = date;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String string) {
		comment = string;
	}

	public String getGlobalValue(String value) {
		// A null value gives null.
		if ((value==null)||this.variables==null) return null; 
		Iterator i = keywords.keySet().iterator() ;
		while(i.hasNext()) {
			String key = (String)i.next() ;
			// Only the first keyword found is replaced, and only its first occurrence. Example:
			// with a=/x, "${a}/c" becomes "/x/c", but "${a}/${a}" becomes "/x/${a}". When several
			// different keywords appear, which one is replaced depends on HashMap iteration order.
			int index = value.indexOf(key) ;
			if (index >=0) {
				return new StringBuffer().append(value.substring(0, index)).append((String)keywords.get(key)).append(value.substring(index+key.length(),value.length())).toString() ;
			}
		}
		// A string with no known ${name} token is returned unchanged.
		return value ;
	}
}

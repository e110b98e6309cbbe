/*
 * Loads the crypto XML configuration file into one shared instance. The sections are read in a
 * fixed order: Properties, Crypto, Loggers, Certificates, CertValidation, OCSPValidation. Each
 * section has its own holder object, which the getters return. getInstance(path) builds the
 * instance on first success and ignores path on later calls. refresh() parses the remembered file
 * again into the same instance.
 */
package com.ellazo.crypto.config;

import com.sg.welleza.common.util.XmlUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class CryptoConfig {
	private static CryptoConfig configInstance = null;
	private String configFile = "crypto-config.xml";

	private CryptoInfo 	  crypto;
	private LoggerInfo  	loggers;
	private CertificateInfo  					  certInfo;
	private CertValidation 	  certValidation;
	private OcspValidation ocspValidation;

	private CryptoConfig() { }

	private CryptoConfig(String path) throws ConfigException {
		init(path);
	}

	public synchronized static CryptoConfig getInstance() {
		// Returns null until getInstance(path) has succeeded once.
		return configInstance;
	}
	
	public synchronized static CryptoConfig getInstance(String path) throws ConfigException {
		try {
			if (configInstance == null) {
				configInstance = new CryptoConfig(path);
			}
		} catch(Exception e){
			System.err.println("Configuration class's getInstance() error. Error on loading Configuration Instance.");
			throw new ConfigException("Check the " + path + " file location", e);
		}
		return configInstance;
	}

	public void init(String path) throws ConfigException {

		InputStream configStream = null; 

		try {
			// The path is remembered before the file is opened, so refresh() reads this same file
			// even if this load fails.
			setConfigFile(path);

			configStream = new FileInputStream(path);
			init(configStream);
		} catch (IOException e) {
			// IOException is reported to the caller as a ConfigException.
			System.out.println("Configuration class's init() error. Error on loading file.");
			throw new ConfigException("Check the " + path + " file location", e);
		} finally {	
			if(configStream != null){
				try{
					configStream.close();
				} catch (IOException e){};
			}
		}

	}

	public void init(InputStream configStream) throws IOException, ConfigException {

		Document doc = loadDocument(configStream);
		Element root = doc.getDocumentElement();

		Element propertiesInfo = XmlUtils.getFirstChildElement(root, "Properties");
		// Properties must be read first, because later sections resolve ${name} through the global
		// variables it defines.
		if (propertiesInfo != null) GlobalProperties.getInstance().init(propertiesInfo);

		Element cryptoInfo = XmlUtils.getFirstChildElement(root, "Crypto");
		// Crypto is required. When it is absent, CryptoInfo is given null and throws while
		// checking the tag name.
		crypto = new CryptoInfo(cryptoInfo);

		Element loggerInfo = XmlUtils.getFirstChildElement(root, "Loggers");
		loggers = new LoggerInfo(loggerInfo);

		Element certificates = XmlUtils.getFirstChildElement(root, "Certificates");
		// Certificates, CertValidation and OCSPValidation are optional. When one is absent, its
		// field keeps its old value: null on first load, or the previous object after a refresh.
		if (certificates != null)
			certInfo = new CertificateInfo(certificates);

		Element certValidation2 = XmlUtils.getFirstChildElement(root, "CertValidation");
		if(certValidation2 != null) certValidation = new CertValidation(certValidation2);
		
		Element ocsp = XmlUtils.getFirstChildElement(root, "OCSPValidation");
		if(ocsp != null) ocspValidation = new OcspValidation(ocsp);

	}

	/**
	 * Reparses the remembered file into this same instance. GlobalProperties is shared, so
	 * variables from earlier loads remain unless the file redefines them.
	 */
	public synchronized void refresh() throws Exception {
		try {
			init(getConfigFile());			
		}catch(Exception e){
			System.out.println("Configuration class's refresh() error. Error on refreshing Configuration Instance.");
			throw e;
		}
	}

	public String getProperty(String name) {
		return GlobalProperties.getInstance().getVariable(name);
	}

	public void setConfigFile(String configFile) {
		this.configFile = configFile;
	}

	public String getConfigFile() {
		return configFile;
	}

	static Document loadDocument(InputStream xmlStream) throws ConfigException, IOException {

		Document doc;

		try {

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// keep external entities out of the parsed configuration where the parser allows it
			try {
				// These features are parser-specific. A parser that rejects them throws
				// ParserConfigurationException, which the inner catch swallows.
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// the parser does not support these features
			}
			DocumentBuilder db = dbf.newDocumentBuilder();

			doc = db.parse(xmlStream);

		} catch (ParserConfigurationException e) {

			// Parser setup, XML syntax and illegal-argument errors all become ConfigException.
			// IOException from reading the stream passes through unchanged.
			throw new ConfigException(e);

		} catch (SAXException e) {
			throw new ConfigException(e);
		} catch (IllegalArgumentException e) {
			throw new ConfigException(e);
		}

		return doc;

	}

	public CryptoInfo getCryptoInfo() {
		return crypto;
	}

	public LoggerInfo getLoggerInfo() {
		return loggers;
	}

	public CertificateInfo getCertificateInfo() {
		return certInfo ;
	}

	public CertValidation getCertValidation() {
		return certValidation;
	}

	public OcspValidation getOcspValidation() {
		return ocspValidation;
	}
}

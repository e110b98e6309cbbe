/*
 * Starts the crypto module once per process. It loads the XML configuration, points the logging
 * system at the logger settings from that configuration, logs a banner, and hands the
 * configuration to KMInit to set up the key store. The order matters: the configuration must be
 * loaded before logging is configured, and the logger must exist before either banner is printed.
 * The initialized flag turns every later call into a no-op; both entry points are synchronized on
 * the class, so concurrent callers wait and then return.
 */
package com.ellazo.crypto;

import com.ellazo.crypto.config.ConfigException;
import com.ellazo.crypto.config.CryptoConfig;
import com.ellazo.crypto.config.GlobalProperties;
import com.ellazo.km.KMInit;
import com.ellazo.log.LogManager;
import com.ellazo.log.Logger;
import com.sg.welleza.api.SGAPI;
import com.sg.welleza.api.exception.SGException;

import java.io.File;
import java.io.IOException;

public class CryptoInit {
	/**
	 * Set only after KMInit.initStore returns. A call that throws leaves this false, so a later
	 * call tries again.
	 */
	private static boolean initialized = false;
	
	static String productName = "crypto";

	private static Logger log = null;
	
	static {
		// Runs when the class is first loaded, before any init call.
		SGAPI.init();
	}

	public synchronized static void init(String home) throws IOException, ConfigException, SGException {
		// With the default name the config path is home + "conf/crypto-config.xml", using the
		// platform separator.
		init(home, "conf" + File.separator + productName + "-config.xml");
	}

	public synchronized static void init(String home, String configFile) throws IOException, ConfigException, SGException {
		if (initialized)	return;
		// CryptoConfig caches the first instance it builds. If a later step fails and init is
		// retried, the same config object comes back even when configFile is different.
		CryptoConfig config = loadConfigure(home, configFile);
		LogManager.getInstance().configure(config.getLoggerInfo().getLoggerConfig());
		// Until this line log is null, so the banner methods must not run earlier.
		log = LogManager.getInstance().getLogger(CryptoInit.class);
		printProductInfoHeader();
		KMInit.initStore(config);
		initialized = true;
		printProductInfoTailer();
	}

	private static CryptoConfig loadConfigure(String home, String configFile) throws IOException, ConfigException {
		try {
			if (home == null || home.length() <= 0) {
				home = getUserHomeDir();
			}
			// Registers ${home.dir} before the XML is parsed, so config values such as a
			// Certificate dir or a cache path can refer to it.
			GlobalProperties.getInstance().setVariable("home.dir", home);
			System.out.println("=== CryptoConfig.path: " + home + File.separator + configFile);
			return CryptoConfig.getInstance(home + File.separator + configFile);
		} catch (ConfigException ex) {
			// Rethrown unchanged so callers can still read its code.
			throw ex;
		} catch (Exception ex) {
			ex.printStackTrace();
			// Any other failure reaches the caller as an IOException carrying only the message text.
			throw new IOException(ex.toString());
		}
	}

	private static String getUserHomeDir() {
		// The system property "zenvetia.crypto.home" takes precedence over user.home.
		String zenvetiaHome = System.getProperties().getProperty("zenvetia." + productName + ".home");
		if (zenvetiaHome != null) return zenvetiaHome;

		String userPath = System.getProperties().getProperty("user.home");
		if (userPath == null) throw new IllegalStateException("cannot find program home path!!");

		// Example: user.home "/home/a" gives "/home/a/zenvetia/crypto".
		return userPath + File.separator +"zenvetia" + File.separator + productName;
	}
	
	private static void printProductInfoHeader() {
		StringBuffer sb = new StringBuffer();

		sb.append(("\r\n**********************************************************************\r\n"));
		sb.append("*****                  KICA OpenPKI Server                       *****\r\n");
		sb.append("**********************************************************************");

		log.info(sb.toString());
	}

	private static void printProductInfoTailer() {
		StringBuffer sb = new StringBuffer();

		sb.append(("\r\n**********************************************************************\r\n"));
		sb.append("Loaded Successfully. version: " + SGAPI.getVersion() + ", updated by: " + SGAPI.getUpdateDate() + "\r\n");
		sb.append("**********************************************************************\r\n");

		log.info(sb.toString());
	}
}

/*
 * Lazily creates one shared wrapper around the CryptoConfig instance and forwards refresh and
 * property lookups to it.
 */
package com.ellazo.crypto.config;

/**
 *   이 클래스는   CryptoConfig 설정 정보에 접근하는 유틸 클래스다. 
 */

public class SGCryptoConfig {
	
   private static SGCryptoConfig instance;
     
   private CryptoConfig wrapper = null;

   public static synchronized SGCryptoConfig getInstance() {
	   if (instance == null)
		   instance = new SGCryptoConfig();
	   return instance;
   }
	
   private SGCryptoConfig() {
   		// If CryptoConfig is not ready, the constructor throws and instance stays null, so a later
   		// getInstance call tries again.
   		wrapper = CryptoConfig.getInstance();
   		if (wrapper == null) 
   			throw new IllegalStateException("Configuration is not initialized!");
   }

   /**
	 * 설정 정보를 읽어새로 가져온다
	 */
   public synchronized void refresh()  throws Exception {
		wrapper.refresh();
   }
   
   public String getProperty(String key) {
	   return wrapper.getProperty(key);
   }

}

/*
 * Reads a Loggers configuration element once, at construction, into three pieces of state: a map
 * of level names to values, a default level, and a map of logger ids to each logger's settings.
 * init fills these in one pass over the LogLevel children and then the Logger children.
 * getLoggerConfig passes these same maps to each LoggerConfig it builds.
 */
package com.ellazo.crypto.config;

import com.ellazo.log.LoggerConfig;
import com.sg.welleza.common.util.XmlUtils;

import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 *  본 클래스는   Logger 정보를 담고 있는 정보객체로서..
 *        
 * configuration xml 의 self 객체 를 읽어낸다. 
 *
 */

public class LoggerInfo {
	
	HashMap loggers = new HashMap();
	String defaultLevel = "all";
	HashMap levels = new HashMap();
    
	public LoggerInfo (Element self) {
		init (self);
	}
	
	private void init (Element self) {
		if (!self.getTagName().equals("Loggers"))
			throw new IllegalArgumentException("Illegal Configuration Data, Not Crypto Element");
		
    //
    // 레벨 정보 읽어내기    
   	Element elmLevel = XmlUtils.getFirstChildElement(self,"LogLevel");
   	List vLevel = XmlUtils.getChildElements(elmLevel, "Level");
   	for ( int i = 0; i < vLevel.size() ; i++ ) {
   		Element e = (Element) vLevel.get(i);
   		// Every Level is stored under its name, so a repeated name keeps the last value.
   		levels.put(e.getAttribute("name"), e.getAttribute("value"));
   		
   		// Only a name of "default", in any case, replaces defaultLevel, and only with a value of
   		// two or more characters. A one-character value is still stored in levels but leaves
   		// defaultLevel at "all".
   		if ( e.getAttribute("name").toLowerCase().equals("default") 
   				&& e.getAttribute("value") != null && e.getAttribute("value").length() > 1 )
   			defaultLevel = e.getAttribute("value");
   	}   
   	
  //	 로거 관련 
   	List v = XmlUtils.getChildElements(self,"Logger");
   	
   	for ( int i = 0 ; i < v.size() ; i++ ) {
   		Element elmLog = (Element) v.get(i);

   		HashMap hmLogger = new HashMap();
   		
   	  	NamedNodeMap m = elmLog.getAttributes();
   	  	
   	  	// Each attribute value is resolved through GlobalProperties before it is stored under the
   	  	// attribute's name.
   	  	for (int j = 0 ; j < m.getLength() ; j ++) {
   	  		Node n = m.item(j);
   	  		hmLogger.put(n.getNodeName(), GlobalProperties.getInstance().getGlobalValue(n.getNodeValue()));
   	  	}

   	  	if (hmLogger.get("id") == null)
   	  		throw new IllegalStateException("cannot find 'id' attribute in logger configure");
   	  	
   	  	//클래스명 얻어오기 
   	  	hmLogger.put("classname", XmlUtils.getChildElementValue(elmLog, "ClassName"));
   	  	//Message Format 정보 얻어오기 
   	  	hmLogger.put("MessageFormat", XmlUtils.getChildElementValue(elmLog, "MessageFormat")); 

   	  	// A logger whose id is "audit", in any case, is parsed and checked but left out of
   	  	// loggers. A repeated id replaces the earlier entry.
   	  	if( !"audit".equalsIgnoreCase((String)hmLogger.get("id")) )
   	  		loggers.put(hmLogger.get("id"), hmLogger);
  	}
	}
	
	
	public LoggerConfig getLoggerConfig() {
		return new LoggerConfig(loggers, levels, defaultLevel);
	}

}

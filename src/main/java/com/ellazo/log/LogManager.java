/*
 * Keeps one process-wide LogManager that turns a LoggerConfig into appenders and category levels
 * and hands out CategoryLogger instances. configure() merges level names, keeps the previous
 * default level when the new one is null, and rebuilds the appender array from the appender config
 * maps. Each map is a console entry, an "audit" entry or a general appender created by reflection
 * from its "classname". Loggers from getLogger share the manager's general array and get the
 * console appender that exists when they are created, so configure should run first.
 */
package com.ellazo.log;

import com.ellazo.appender.ConsoleAppender;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LogManager
{
  private static LogManager instance = null;

  private HashMap appenderMap = new HashMap();

  private Appender consoleAppender = null;

  /**
   * General appenders only; console and "audit" entries are kept out of this array.
   */
  private Appender[] appenders = null;

  private HashMap levels = new HashMap();

  private String defaultLevel = "all";
  
  public static LogManager getInstance() {
    if (instance == null) {
      instance = new LogManager();
    }
    return instance;
  }
  
  protected LogManager() {
  }
 
  public final Appender[] getAppenders()
  {
    synchronized(this){
      return appenders;
    }
  }
  
  public final Appender getAppender(String id)
  {
    synchronized(this){
      return (Appender)appenderMap.get(id);
    }
  }
  
  public final void configure(LoggerConfig logCfg) throws IOException
  {
	synchronized(this){
	  if(logCfg == null) {
	    throw new IOException("configure is null");
	  }
	  
	  if(logCfg.levelConfigs != null) {
	    // putAll adds to the levels from earlier calls, so a repeated category name takes the
	    // newer level and others stay.
	    this.levels.putAll(logCfg.levelConfigs);
	  }
	  
	  this.defaultLevel = (logCfg.defaultLevel != null ? logCfg.defaultLevel : this.defaultLevel);
	  
	  ArrayList list = new ArrayList();
	  list.addAll(logCfg.appenderConfigs.values());
	  this.appenders = createAppenders(list);	
	}
  }

  public final Logger getLogger(Class clasz)
  {
    String categoryName = clasz.getName();
    // A null appender array makes the logger fall back to this manager's array on each write.
    CategoryLogger logger = new CategoryLogger(this, categoryName, null);
    logger.setAppender(this.consoleAppender);

    return logger;
  }

  private String getConfiguredLevel(String name) {
    return (String)levels.get(name);
  }
  
  /**
   * Lookup for "a.b.C" with only "a" configured as "debug" tries "a.b.C", then "a.b", then "a",
   * and returns 2; a level name not listed below gives 3.
   */
  public final int levelOf(String name) {
    String level = getConfiguredLevel(name);
    
    int idx = String.valueOf(name).lastIndexOf(".");
    
    // walk up the dotted category name until a configured level is found
    while(level == null && idx >= 0) {
      name = name.substring(0, idx);
      level = getConfiguredLevel(name);
      idx = String.valueOf(name).lastIndexOf(".");
    }
    
    if(level == null) {
      level = defaultLevel; 
    }
    
    int LOG_LEVEL = 3;
    if("all".equalsIgnoreCase(level)) {
      LOG_LEVEL = 0;
    } else if("trace".equalsIgnoreCase(level)) {
      LOG_LEVEL = 1;
    } else if("debug".equalsIgnoreCase(level)) {
      LOG_LEVEL = 2;
    } else if("info".equalsIgnoreCase(level)) {
      LOG_LEVEL = 3;
    } else if("warn".equalsIgnoreCase(level)) {
      LOG_LEVEL = 4;
    } else if("error".equalsIgnoreCase(level)) {
      LOG_LEVEL = 5;
    } else if("fatal".equalsIgnoreCase(level)) {
      LOG_LEVEL = 6;
    } else if("off".equalsIgnoreCase(level)) {
      LOG_LEVEL = 7;
    }
    
    return LOG_LEVEL;
  }

  private Appender[] createAppenders(List configs) throws IOException {
	  if(configs == null)
		  throw new IOException("cannot find logger entry in the configuration!");

	  ArrayList loggerList = new ArrayList();

	  for(int i = 0; i < configs.size(); i++) {
		  HashMap vector = (HashMap)configs.get(i);
		  String id = (String)vector.get("id");
		  String type = (String)vector.get("type");
		  
		  // A console entry replaces any earlier console appender and is neither registered by id
		  // nor added to the general list.
		  if(type != null && type.equalsIgnoreCase("console")) {
			  consoleAppender = new ConsoleAppender();
			  consoleAppender.initLogger(vector);
			  continue;
		  }
		  
		  Appender appender = createAppender(vector);
		  
		  if(id != null) {
			  appenderMap.put(id, appender);
		  }
		  
		  // Audit appenders stay reachable through getAppender(id) only, so ordinary log calls
		  // never write to them.
		  if(type != null && type.equalsIgnoreCase("audit"))
			  continue;

		  loggerList.add(appender);
	  }

	  Appender[] appenders = new Appender[loggerList.size()];
	  loggerList.toArray(appenders);
	  return appenders;
  }

  private static Appender createAppender(Map vector){
	  Appender result = null;
	  String className = (String)vector.get("classname");

	  if(className == null) {
		  throw new IllegalArgumentException("cannot file logger classname in '" + vector.get("id") + "'");
	  }

	  Class clasz = null;
	  try {
		  clasz = Class.forName(className);
		  // The class needs a public no-argument constructor and must extend Appender; any failure
		  // here is printed and rethrown as IllegalArgumentException carrying the cause's message.
		  result = (Appender)clasz.newInstance();
		  result.initLogger(vector);
	  }catch (Throwable e) {
		  e.printStackTrace();
		  throw new IllegalArgumentException(e.getMessage());
	  }

	  return result;
  }
}

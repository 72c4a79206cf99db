/*
 * Passes each log call through to the static LogManager methods, with a shared instance that
 * getInstance creates lazily. setInstance can replace that instance, and callers then receive the
 * replacement. init initializes LogManager, and reloadConfiguration reloads its settings.
 */
package com.valleto.common.services;

import com.valleto.common.util.LogManager;

public class CommonLogService extends CommonAbstractService {

  private static CommonLogService instance;

  public static CommonLogService getInstance() {
    if(instance==null) {
      instance = new CommonLogService();
    }
    return instance;
  }

  public static void setInstance(CommonLogService serviceInstance) {
    instance = serviceInstance;
  }

  public void init() {
    LogManager.initialize();
  }

  public void logInfo(String msg) {
    LogManager.logInfo(msg);
  }

  public void logInfo(String msg, Exception ex) {
    LogManager.logInfo(msg, ex);
  }

  public void logDebug(String msg) {
    LogManager.logDebug(msg);
  }

  public void logDebug(String msg, Exception ex) {
    LogManager.logDebug(msg, ex);
  }

  public void logError(String msg) {
    LogManager.logError(msg);
  }

  public void logError(String msg, Exception ex) {
    LogManager.logError(msg, ex);
  }

  public void logWarning(String msg) {
    LogManager.logWarning(msg);
  }

  public void reloadConfiguration() throws Exception {
    LogManager.reloadConfiguration();
  }
}

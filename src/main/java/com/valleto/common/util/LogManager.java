/*
 * Configures one log4j logger and routes all application logging through it. initialize must run
 * first: it removes existing appenders, attaches a size-rolled file appender under the home
 * directory's logs folder plus an optional console appender, and sets the level from the logLevel
 * setting. Every log method passes its text, and any stack trace, through filterMsg, which strips
 * vendor identifiers before writing. The LoggerType overloads all resolve to the same logger. Only
 * the logDebug methods tolerate being called before initialize.
 */
package com.valleto.common.util;

import com.valleto.common.services.CommonServiceManager;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.rolling.FixedWindowRollingPolicy;
import org.apache.log4j.rolling.RollingFileAppender;
import org.apache.log4j.rolling.SizeBasedTriggeringPolicy;

public class LogManager {

    /**
     * Set true once initialize has finished.
     */
    private static boolean isInitialize;

    private static Logger mainLogger;
    private static Logger usbLogger;
    private static Logger apiLogger;

    /**
     * Holds only mainLogger. It is created by initialize and stays null until then.
     */
    private static List<Logger> allLoggers;

    public static void initialize() {
        allLoggers = new ArrayList<>();
        mainLogger = Logger.getLogger(LoggerType.MAIN.toString());
        allLoggers.add(mainLogger);
        // Clearing appenders first means a repeat call, such as one through reloadConfiguration,
        // does not attach a second file and console appender and write each message twice.
        for (Logger logger : allLoggers) {
            logger.removeAllAppenders();
        }
        addAppenders(mainLogger, "software.log", "software.%i.log.zip");
        String logLevel = CommonServiceManager.getInstance().getCommonConfigService().getStringValue("logLevel");
        // An unset level falls back to ALL, so no message is filtered out by level.
        if (Utils.checkNullEmpty(logLevel)) {
            logLevel = "ALL";
        }
        setLogLevel(logLevel);

        isInitialize = true;

    }

    /**
     * Builds a file appender that writes logs/logfileName under the configured home directory.
     * Once the file reaches 20,000,000 bytes, it is archived under the archive pattern with %i
     * running from 1 to 13. With the names used here, that gives software.1.log.zip through
     * software.13.log.zip, and the .zip suffix makes the policy compress them.
     */
    private static void addAppenders(Logger logger, String logfileName, String archiveNamePattern) {

        RollingFileAppender fileAppender = new RollingFileAppender();
        fileAppender.setName("FileAppender");

        String homeDir = CommonServiceManager.getInstance().getCommonConfigService().getHomeDir();
        String logDirectory = homeDir + File.separator + "logs";
        String logFilePath = logDirectory + File.separator + logfileName;
        String fileNamePattern = logDirectory + File.separator + archiveNamePattern;

        FixedWindowRollingPolicy rollingPolicy = new FixedWindowRollingPolicy();
        rollingPolicy.setFileNamePattern(fileNamePattern);
        rollingPolicy.setMinIndex(1);
        rollingPolicy.setMaxIndex(13);

        fileAppender.setRollingPolicy(rollingPolicy);

        String format = CommonServiceManager.getInstance().getCommonConfigService().getDateTimeFormat(true, true);
        SizeBasedTriggeringPolicy triggeringPolicy = new SizeBasedTriggeringPolicy();
        triggeringPolicy.setMaxFileSize(20000000);
        fileAppender.setTriggeringPolicy(triggeringPolicy);
        // Each line reads as the timestamp in the configured format, the level padded to five
        // chars, then the message, for example "[INFO ] - text".
        PatternLayout layout = new PatternLayout("%d{" + format + "} [%-5p] - %m%n");
        fileAppender.setLayout(layout);

        // The directory must exist before activateOptions opens the log file inside it.
        File logDir = new File(logDirectory);
        if (!logDir.exists()) {
            logDir.mkdirs();
        }
        fileAppender.setFile(logFilePath);
        fileAppender.activateOptions();
        logger.addAppender(fileAppender);
        // The console appender reuses the same layout, so console and file lines look identical.
        if (CommonServiceManager.getInstance().getCommonConfigService().getBooleanValue("logConsole")) {
            ConsoleAppender consoleAppender = new ConsoleAppender(layout, "System.out");
            consoleAppender.setName("ConsoleAppender");
            consoleAppender.setLayout(layout);
            consoleAppender.activateOptions();

            logger.addAppender(consoleAppender);
        }
        // Forcing a rollover here archives the file left by an earlier run, so each initialization
        // starts a fresh log file.
        fileAppender.rollover();
    }

    public static void reloadConfiguration() throws Exception {
        initialize();
    }

    /**
     * Level.toLevel falls back to DEBUG for a name it does not recognise. initialize must have
     * run, because allLoggers is created there.
     */
    public static void setLogLevel(String logLevel) {
        for (Logger logger : allLoggers) {
            logger.setLevel(Level.toLevel(logLevel));
        }
    }

    /**
     * Every type resolves to mainLogger, so logApi writes each message there once.
     */
    private static Logger getLogger(LoggerType loggerType) {
        return mainLogger;
    }

    public static void logError(String msg, LoggerType loggerType) {
        getLogger(loggerType).error(filterMsg(msg));
    }

    public static void logError(String msg, Throwable ex, LoggerType loggerType) {
        getLogger(loggerType).error(filterMsg(msg, ex));
    }

    public static void logDebug(String msg, LoggerType loggerType) {
        getLogger(loggerType).debug(filterMsg(msg));
    }

    public static void logDebug(String msg, Throwable ex, LoggerType loggerType) {
        getLogger(loggerType).debug(filterMsg(msg, ex));
    }

    /**
     * Prefixes the caller's id, so logApi(7, "open") writes "[API 7] open".
     */
    public static void logApi(int uid, String msg) {
        msg = "[API " + uid + "] " + msg;
        getLogger(LoggerType.API).debug(filterMsg(msg));
        if (getLogger(LoggerType.MAIN) != getLogger(LoggerType.API)) {
            getLogger(LoggerType.MAIN).debug(filterMsg(msg));
        }
    }

    public static void logWarning(String msg, LoggerType loggerType) {
        getLogger(loggerType).warn(filterMsg(msg));
    }

    public static void logWarning(String msg, Throwable ex, LoggerType loggerType) {
        getLogger(loggerType).warn(filterMsg(msg, ex));
    }

    public static void logInfo(String msg, LoggerType loggerType) {
        getLogger(loggerType).info(filterMsg(msg));
    }

    public static void logInfo(String msg, Throwable ex, LoggerType loggerType) {
        getLogger(loggerType).info(filterMsg(msg, ex));
    }

    /**
     * This overload and the plain logWarning and logInfo overloads use mainLogger directly, so
     * they need initialize to have run.
     */
    public static void logError(String msg) {
        mainLogger.error(filterMsg(msg));
    }

    public static void logError(String msg, Throwable ex) {
        mainLogger.error(filterMsg(msg, ex));
    }

    /**
     * Renders the throwable's full stack trace into a string, filters the message and the trace
     * separately, and joins them with a newline. ex must be non-null.
     */
    private static String filterMsg(String msg, Throwable ex) {

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        ex.printStackTrace(pw);
        String stackTrace = sw.toString();

        return filterMsg(msg) + "\n" + filterMsg(stackTrace);
    }

    // Strips vendor identifiers from logged text
    private static String filterMsg(String msg) {
        if (msg != null) {
            // Matching ignores case, so "Com.Valleto.common.util.HexUtils" is reduced to
            // ".common.util.HexUtils".
            msg = Utils.replaceIgnoreCase(msg, "vendor.example", "");
            // The longer "com.valleto" is removed before "valleto" so no stray "com." is
            // left behind.
            msg = Utils.replaceIgnoreCase(msg, "com.valleto", "");
            msg = Utils.replaceIgnoreCase(msg, "valleto", "");
            msg = Utils.replaceIgnoreCase(msg, "director", "");
        }
        return msg;
    }

    /**
     * Before initialize, mainLogger is null and the message goes to Utils.logInfo instead.
     */
    public static void logDebug(String msg) {
        if (mainLogger != null) {
            mainLogger.debug(filterMsg(msg));
        } else {
            Utils.logInfo(msg);
        }
    }

    public static void logDebug(String msg, Throwable ex) {
        if (mainLogger != null) {
            mainLogger.debug(filterMsg(msg, ex));
        } else {
            Utils.logInfo(filterMsg(msg));
            ex.printStackTrace();
        }
    }

    public static void logWarning(String msg) {
        mainLogger.warn(filterMsg(msg));
    }

    public static void logWarning(String msg, Throwable ex) {
        mainLogger.warn(filterMsg(msg, ex));
    }

    public static void logInfo(String msg) {
        mainLogger.info(filterMsg(msg));
    }

    public static void logInfo(String msg, Throwable ex) {
        mainLogger.info(filterMsg(msg, ex));
    }
}

/*
 * Configures log4j's root logger. It first creates the parent directories of the log file, then
 * applies DEBUG level with the given file name, roll pattern, backup count and size limit.
 */
package com.welbezo.application;

import org.apache.log4j.Level;

import java.io.File;

import de.mindpipe.android.logging.log4j.LogConfigurator;

/**
 * Sends log4j's root logger to logcat and to a rolling log file.
 */
public class Log4jHelper {

    public static void Configure(String fileName, String filePattern, int maxBackupSize, long maxFileSize) {
        new File(fileName).getParentFile().mkdirs();

        LogConfigurator logConfigurator = new LogConfigurator();
        logConfigurator.setFileName(fileName);
        logConfigurator.setFilePattern(filePattern);
        logConfigurator.setMaxBackupSize(maxBackupSize);
        logConfigurator.setMaxFileSize(maxFileSize);
        logConfigurator.setRootLevel(Level.DEBUG);
        logConfigurator.configure();
    }
}

/*
 * Logs through log4j under the name of the class that called into this helper, so callers need no
 * Logger of their own. Each public method looks up that class name from the current stack trace,
 * gets the log4j Logger for it and passes on the message and/or throwable at its level.
 */
package com.yn.bbc.server.common.utils;

import org.apache.log4j.Logger;

public class LogUtils {

    /**
     * Index 3 skips Thread.getStackTrace, this method and the public wrapper on a typical JVM
     * stack. The loop then also passes over any further LogUtils frames, and falls back to this
     * class's own name when no other frame is found.
     */
    private static String getOuterCallerClassName() {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        String thisClassName = LogUtils.class.getName();
        for (int i = 3; i < stackTrace.length; i++) {
            String className = stackTrace[i].getClassName();
            if (!thisClassName.equals(className)) {
                return className;
            }
        }
        return thisClassName;
    }

    public static void debug(String message, Throwable e) {
        Logger.getLogger(getOuterCallerClassName()).debug(message, e);
    }

    public static void debug(String message) {
        Logger.getLogger(getOuterCallerClassName()).debug(message);
    }

    /**
     * An empty string is passed as the message so the throwable's stack trace is still logged; the
     * other Throwable-only overloads do the same.
     */
    public static void debug(Throwable e) {
        Logger.getLogger(getOuterCallerClassName()).debug("", e);
    }

    public static void info(String message, Throwable e) {
        Logger.getLogger(getOuterCallerClassName()).info(message, e);
    }


    public static void info(String message) {
        Logger.getLogger(getOuterCallerClassName()).info(message);
    }


    public static void info(Throwable e) {
        Logger.getLogger(getOuterCallerClassName()).info("",e);
    }


    public static void warn(String message, Throwable e) {
        Logger.getLogger(getOuterCallerClassName()).warn(message, e);
    }

    public static void warn(String message) {
        Logger.getLogger(getOuterCallerClassName()).warn(message);
    }

    public static void warn(Throwable e) {
        Logger.getLogger(getOuterCallerClassName()).warn("",e);
    }


    public static void error(String message, Throwable e) {
        Logger.getLogger(getOuterCallerClassName()).error(message, e);
    }

    public static void error(String message) {
        Logger.getLogger(getOuterCallerClassName()).error(message);
    }

    public static void error(Throwable e) {
        Logger.getLogger(getOuterCallerClassName()).error("", e);
    }


    public static void fatal(String message, Throwable e) {
        Logger.getLogger(getOuterCallerClassName()).fatal(message, e);
    }

    public static void fatal(String message) {
        Logger.getLogger(getOuterCallerClassName()).fatal(message);
    }

    public static void fatal(Throwable e) {
        Logger.getLogger(getOuterCallerClassName()).fatal("",e);
    }


}

/*
 * Chooses one logging backend per JVM by trying to load org.slf4j.LoggerFactory, then gives each
 * instance only a logger of that backend. Every method branches on whether the SLF4J logger is
 * set.
 */
package ro.galrifen.httptunnel;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs through SLF4J when org.slf4j is on the classpath at run time,
 * otherwise through java.util.logging (debug as FINE, info as INFO, error as SEVERE).
 */
public class Slf4jOptionalLogger {

    /**
     * Evaluated once at class initialization, so all instances in a JVM use the same backend.
     */
    private static final boolean SLF4J_PRESENT = isSlf4jPresent();
    private org.slf4j.Logger slf4jLogger;
    private Logger julLogger;

    public Slf4jOptionalLogger(Class clazz) {
        if (SLF4J_PRESENT) {
            slf4jLogger = org.slf4j.LoggerFactory.getLogger(clazz);
        } else {
            julLogger = Logger.getLogger(clazz.getName());
        }
    }

    private static boolean isSlf4jPresent() {
        try {
            // Any Throwable here, such as a loading or initialization error, counts as SLF4J being
            // absent.
            Class.forName("org.slf4j.LoggerFactory");
            return true;
        }
        catch (Throwable ignored) {
            return false;
        }
    }

    public void debug(String msg) {
        debug(msg, null);
    }

    public void debug(String msg, Throwable th) {
        if (slf4jLogger != null) {
            slf4jLogger.debug(msg, th);
        } else {
            // logp names the source explicitly, with the logger name as class and no method, so
            // java.util.logging does not infer the caller itself.
            julLogger.logp(Level.FINE, julLogger.getName(), null, msg, th);
        }
    }

    public void info(String msg) {
        if (slf4jLogger != null) {
            slf4jLogger.info(msg);
        } else {
            julLogger.logp(Level.INFO, julLogger.getName(), null, msg);
        }
    }

    public void error(String msg) {
        error(msg, null);
    }

    public void error(String msg, Throwable th) {
        if (slf4jLogger != null) {
            slf4jLogger.error(msg, th);
        } else {
            julLogger.logp(Level.SEVERE, julLogger.getName(), null, msg, th);
        }
    }
}

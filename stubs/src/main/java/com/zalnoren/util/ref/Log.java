/* Replacement of an outside API, written from its callers in this project (called members only). */
package com.zalnoren.util.ref;

import org.osgi.framework.BundleContext;

/**
 * The platform log of a bundle: writes to stderr with the bundle's name. Debug output is on when
 * the property log.debug is true; log.level (1 error .. 4 debug, default 4) bounds it.
 */
public class Log {
  private final String name;

  public Log(BundleContext bc) {
    name = bc.getBundle().getSymbolicName();
  }

  public boolean getDebug() {
    return Boolean.getBoolean("log.debug");
  }

  public int getLogLevel() {
    return Integer.getInteger("log.level", 4).intValue();
  }

  private void log(String level, String s, Throwable t) {
    System.err.println(level + " " + name + ": " + s);
    if (t != null) {
      t.printStackTrace();
    }
  }

  public void debug(String s, Throwable t) {
    log("DEBUG", s, t);
  }

  public void info(String s) {
    log("INFO", s, null);
  }

  public void warning(String s, Throwable t) {
    log("WARNING", s, t);
  }

  public void error(String s, Throwable t) {
    log("ERROR", s, t);
  }

  public void close() {
  }
}

/* Replacement of an outside API, written from its callers in this project (called members only). */
package com.zalnoren.mprm.debug;

/**
 * The management debug log: prints to stdout the categories named in the property
 * mprm.debug (comma separated, * for all) up to the level mprm.debug.level (default 4); errors
 * always print.
 */
public class Log {
  public static boolean isDebugOn(String cat, int level) {
    String cats = System.getProperty("mprm.debug");
    if (cats == null || level > Integer.getInteger("mprm.debug.level", 4).intValue()) {
      return false;
    }
    for (String c : cats.split(",")) {
      c = c.trim();
      if (c.equals("*") || (cat != null && cat.startsWith(c))) {
        return true;
      }
    }
    return false;
  }

  private static void print(String level, int n, String cat, String s, Throwable t) {
    if (n <= 1 || isDebugOn(cat, n)) {
      System.out.println("[" + level + "][" + cat + "] " + (s != null ? s : String.valueOf(t)));
      if (t != null && s != null) {
        System.out.println("  " + t);
      }
    }
  }

  public static void debug(String cat, String s) {
    print("DEBUG", 4, cat, s, null);
  }

  public static void debug(String cat, Throwable t) {
    print("DEBUG", 4, cat, null, t);
  }

  public static void debug(String cat, String s, Throwable t) {
    print("DEBUG", 4, cat, s, t);
  }

  public static void warning(String cat, String s) {
    print("WARN", 2, cat, s, null);
  }

  public static void warning(String cat, Throwable t) {
    print("WARN", 2, cat, null, t);
  }

  public static void warning(String cat, String s, Throwable t) {
    print("WARN", 2, cat, s, t);
  }

  public static void error(String cat, String s) {
    print("ERROR", 1, cat, s, null);
  }

  public static void error(String cat, Throwable t) {
    print("ERROR", 1, cat, null, t);
  }

  public static void error(String cat, String s, Throwable t) {
    print("ERROR", 1, cat, s, t);
  }
}

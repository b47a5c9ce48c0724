/*
 * The logging interface that every part of the agent and the CU admin writes through. Levels are
 * 1 error, 2 warning, 3 info and 4 debug; the TRACE_* flags turn on extra tracing per area.
 */
package com.zalnoren.mprm.gateway.impl.cuagent;

public interface Debug {
  boolean TRACE_MTP = Boolean.getBoolean("mprm.ccu.trace.mtp");
  boolean TRACE_SEND = Boolean.getBoolean("mprm.ccu.trace.send");
  boolean TRACE_LISTEN = Boolean.getBoolean("mprm.ccu.trace.listen");
  boolean TRACE_SYNC = Boolean.getBoolean("mprm.ccu.trace.sync");
  boolean TRACE_CUADMIN_LISTENERS = Boolean.getBoolean("mprm.cuadmin.trace.listeners");
  /** Turns off the MPRM debug log (com.zalnoren.mprm.debug.Log); the OSGi log stays. */
  boolean DISABLE_MPRM_DEBUG = Boolean.getBoolean("mprm.ccu.disableMPRMDebug");

  boolean isDebugOn(String cat, int level);

  void debug(String cat, String s);

  void debug(String cat, String s, Throwable t);

  void info(String cat, String s);

  void warn(String cat, String s);

  void warn(String cat, String s, Throwable t);

  void error(String cat, String s);

  void error(String cat, Throwable t);

  void error(String cat, String s, Throwable t);

  void dumpSTD(String cat, int level, String s, Throwable t);
}

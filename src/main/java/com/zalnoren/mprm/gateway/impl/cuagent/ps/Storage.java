/*
 * What the agent keeps between connections and restarts: the sync ids, the config, the CU state
 * last sent to the server (types, units with a checksum per state variable, parents, metatypes)
 * and the queue of events waiting to be sent.
 */
package com.zalnoren.mprm.gateway.impl.cuagent.ps;

import com.zalnoren.mprm.data.clientcu.Config;
import com.zalnoren.mprm.data.clientcu.MTPInfo;
import com.zalnoren.util.hash.HashObjIntNS;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface Storage {
  /** When set (mprm.ccu.staticParents), parents are not kept in the sent state. */
  boolean STATIC_PARENTS = Boolean.getBoolean("mprm.ccu.staticParents");

  void clear() throws IOException;

  void stop();

  void setSyncId(String mPRMId, String syncId) throws IOException;

  String getSyncId() throws IllegalArgumentException, IOException;

  String getSyncMPRMId() throws IOException;

  void setConfig(Config config) throws IllegalArgumentException, IOException;

  Config getConfig() throws IllegalArgumentException, IOException;

  Map getCUStates(String cuType) throws IOException;

  void addType(String cuType) throws IllegalArgumentException, IOException;

  void removeType(String cuType) throws IllegalArgumentException, IOException;

  void setCUState(String cuType, String cuId, HashObjIntNS varToCheckSum) throws IOException;

  HashObjIntNS getCUState(String cuType, String cuId) throws IOException;

  void setVar(String cuType, String cuId, String varId, int checkSum) throws IOException;

  void addParent(String cuType, String cuId, String parentCUType, String parentCUId) throws IOException;

  String[] getParents(String cuType, String cuId, String parentCUType) throws IOException;

  void removeParent(String cuType, String cuId, String parentCUType, String parentCUId) throws IOException;

  void removeCU(String cuType, String cuId) throws IOException;

  void setMTPs(MTPInfo[] mtps) throws IOException;

  MTPInfo[] getMTPs() throws IOException;

  void cleanSentCUState() throws IOException;

  void addEvent(int searchKey, Object eventExtern, boolean onlineOnly) throws IOException;

  List peekEvents(int maxCount) throws IOException;

  void removeLastPeeked() throws IOException;

  void invalidateLastMatchingEvent(int searchKey, Object targetEvent) throws IOException;

  int eventCount();

  void clearOnlineOnlyEvents();
}

/*
 * Keeps a persistent record, per CU type and CU id, of an int checksum for each variable, plus
 * parent links and a list of MTPInfo, all in the tree store reached through db() under the root
 * node "scs". Two layouts exist for the variables, picked once by EXTERN_VARS. In the packed
 * layout a CU's whole var-to-checksum map is one byte array, written by extern and read back by
 * intern. In the plain layout each variable is its own int node. STATIC_PARENTS decides whether
 * var nodes sit directly under the CU node or under a "vars" child, and it turns the parent
 * methods into no-ops.
 */
package com.zalnoren.mprm.gateway.impl.cuagent.ps;

import com.zalnoren.mprm.data.clientcu.MTPInfo;
import com.zalnoren.mprm.gateway.impl.cuagent.Agent;
import com.zalnoren.util.hash.HashObjIntNS;
import com.zalnoren.util.io.Externalizable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public abstract class SentCUState extends EventQueue {
  /**
   * The property is read once when the class loads, so the layout cannot change inside a running
   * process. Only the exact lower-case string "true" selects the packed layout.
   */
  private static final boolean EXTERN_VARS = "true".equals(System.getProperty("mprm.ccu.externVars", "false"));
  
  /**
   * Every path built here starts with this node, which is why deleting it in cleanSentCUState
   * drops all stored state at once.
   */
  protected static final String SENT_CUSTATE_ROOT = "scs";
  private static final String VARS    = "vars";
  private static final String PARENTS = "parents";
  private static final String MTP     = "mtp";
  
  public SentCUState(Agent agent) {
    super(agent);
  }

  /**
   * Returns null when the type node is absent, for example before addType or after removeType.
   * Returns an empty map when the type has no CUs. Otherwise it maps each CU id to a fresh
   * HashObjIntNS of var id to checksum.
   */
  public Map getCUStates(String cuType) throws IOException {
    String[] cuTypePath = {SENT_CUSTATE_ROOT, cuType};
    if (!db().isPresent(cuTypePath)) {
      return null;
    }
    
    Map states = new HashMap();
    String[] cuIds = db().list(cuTypePath, (byte) 2);
    if (cuIds == null || cuIds.length == 0) {
      return states;
    }
    
    // The null slot is filled with each CU id in turn. Both index formulas land on slot 2: with
    // STATIC_PARENTS the path has 3 elements and 3-1=2, otherwise {scs,type,id,vars} has 4 and
    // 4-2=2.
    String[] cuPath = STATIC_PARENTS ? new String[]{SENT_CUSTATE_ROOT, cuType, null} : 
                                       new String[]{SENT_CUSTATE_ROOT, cuType, null, VARS};
    if (EXTERN_VARS) {
      for (int i = cuIds.length; i-- > 0; ) {
        // Set the ID
        cuPath[cuPath.length - (STATIC_PARENTS ? 1 : 2)] = cuIds[i];
        HashObjIntNS cu = new HashObjIntNS(8);
        // If the CU node holds no byte array, intern gets null and leaves cu empty, so the CU
        // still appears in the result with no vars.
        intern((byte[])db().getValue(cuPath), cu);
        states.put(cuIds[i], cu);
      }
    } else {
      // Two placeholders are used: slot 2 for the CU id and the last slot for the var id. The CU
      // slot is 4-2=2 for the static path, and for {scs,type,id,vars,var} it is 5-3=2.
      String[] varPath = STATIC_PARENTS ? new String[]{SENT_CUSTATE_ROOT, cuType, null, null} :
                                          new String[]{SENT_CUSTATE_ROOT, cuType, null, VARS, null};
      for (int i = cuIds.length; i-- > 0; ) {
        // Set the ID
        cuPath[cuPath.length - (STATIC_PARENTS ? 1 : 2)] = cuIds[i];
        HashObjIntNS cu = new HashObjIntNS(8);
        String[] varIds = db().list(cuPath, (byte) 2);
        if (varIds != null && varIds.length != 0) {
          // Set the ID
          varPath[varPath.length - (STATIC_PARENTS ? 2 : 3)] = cuIds[i];
  
          for (int j = varIds.length; j-- > 0; ) {
            varPath[varPath.length - 1] = varIds[j];
            cu.put(varIds[j], db().getIntValue(varPath));
          }
        }
        states.put(cuIds[i], cu);
      }
    }
    return states;
  }

  /**
   * Creating the bare type node makes getCUStates return a map instead of null for this type.
   */
  public void addType(String cuType) throws IllegalArgumentException, IOException {
    String[] path = {SENT_CUSTATE_ROOT, cuType};
    db().setValue(path, null, (byte) 0);
  }

  public void removeType(String cuType) throws IllegalArgumentException, IOException {
    String[] path = {SENT_CUSTATE_ROOT, cuType};
    db().delete(path);
  }

  /**
   * Boolean.getBoolean accepts "true" in any case, unlike the exact match used for EXTERN_VARS.
   */
  private static final boolean DISABLE_VAR_BECOME_NULL_CHECK = Boolean.getBoolean("mprm.ccu.disableVarBecomeNullCheck");
  
  /**
   * In the packed layout the whole map replaces the stored array, so vars missing from
   * varToCheckSum vanish with it. In the plain layout, stale var nodes are first deleted and then
   * every entry is written as its own node.
   */
  public void setCUState(String cuType, String cuId, HashObjIntNS varToCheckSum) throws IOException {
    if (EXTERN_VARS) {
      String[] varsPath = STATIC_PARENTS ? 
                           new String[]{SENT_CUSTATE_ROOT, cuType, cuId} :
                           new String[]{SENT_CUSTATE_ROOT, cuType, cuId, VARS};
      db().setValue(varsPath, 
          extern(varToCheckSum), 
          (byte) 12);
    } else {
      if (!DISABLE_VAR_BECOME_NULL_CHECK) {
        // ------------------------------------------------------------------
        // If a CU var was stored before and is now null - remove it
        // ------------------------------------------------------------------
        String[] varsPath = STATIC_PARENTS ? 
                             new String[]{SENT_CUSTATE_ROOT, cuType, cuId} :
                             new String[]{SENT_CUSTATE_ROOT, cuType, cuId, VARS};
        if (db().isPresent(varsPath)) {
          String[] vars = db().list(varsPath, (byte) 2);
          if (!(vars == null || vars.length == 0)) {
            for (int i = vars.length; i-- > 0; ) {
              // Only nodes whose name is not a key of the new map are deleted. Vars that are still
              // present are simply overwritten by the loop below.
              if (!varToCheckSum.containsKey(vars[i])) {
                db().delete(STATIC_PARENTS ? 
                             new String[]{SENT_CUSTATE_ROOT, cuType, cuId, vars[i]} :
                             new String[]{SENT_CUSTATE_ROOT, cuType, cuId, VARS, vars[i]});
                if (debug.isDebugOn("CUAGENT.EVENT_QUEUE", 4)) {
                  debug.debug("CUAGENT.EVENT_QUEUE", cuType + ":" + cuId + " -> " + vars[i] + " state var has gone (null)");
                }
              }
            }
          }
        }
      }
      // --------------------------
      // Test and set non-null vars
      // --------------------------
      String[] varPath = STATIC_PARENTS ? 
                          new String[]{SENT_CUSTATE_ROOT, cuType, cuId, null} :
                          new String[]{SENT_CUSTATE_ROOT, cuType, cuId, VARS, null};
      // This walks the hash's raw key slots; unused slots hold null and are skipped, and each
      // value is fetched by key.
      for (int i = varToCheckSum.keys.length; i-- > 0; ) {
        if (varToCheckSum.keys[i] != null) {
          varPath[varPath.length - 1] = (String)varToCheckSum.keys[i];
          db().setValue(varPath, varToCheckSum.get(varToCheckSum.keys[i]));
        }
      }
      // -----------------
      // Final, null check
      // -----------------
      if (varToCheckSum.size() == 0) {
        // no vars: keep the CU entry present
        try {
          // With an empty map no var node was written, so this explicit CU node is what lets
          // getCUState's isPresent check find the CU.
          String[] cuPath = {SENT_CUSTATE_ROOT, cuType, cuId};
          db().setValue(cuPath, null, (byte) 0);
        } catch (Exception e) {
          // A failure here is only logged, and setCUState still returns normally.
          debug.error("CUAGENT.EVENT_QUEUE", e);  
        }
      }
    }
  }

  /**
   * Returns null only when the CU node is missing. A present CU with no vars yields an empty map.
   */
  public HashObjIntNS getCUState(String cuType, String cuId) throws IOException {
    String[] cuPath = {SENT_CUSTATE_ROOT, cuType, cuId};
    if (!db().isPresent(cuPath)) {
      return (HashObjIntNS)null;
    }
    
    // - first check if CU is present
    // - second get the vars paths and
    // populate state
    String[] varsPath = STATIC_PARENTS ? 
                         new String[]{SENT_CUSTATE_ROOT, cuType, cuId} :
                         new String[]{SENT_CUSTATE_ROOT, cuType, cuId, VARS};
    if (EXTERN_VARS) {
      HashObjIntNS varToCheckSum = new HashObjIntNS(8);
        intern((byte[])db().getValue(varsPath), varToCheckSum);
      return varToCheckSum;
    } else {
      String[] children = db().list(varsPath, (byte) 2);
      // The map is sized to the number of child nodes, or 8 when listing returned null.
      HashObjIntNS varToCheckSum = new HashObjIntNS(children == null ? 8 : children.length);
  
      if (children != null) {
        String[] varPath = STATIC_PARENTS ?
                            new String[]{SENT_CUSTATE_ROOT, cuType, cuId, null} :
                            new String[]{SENT_CUSTATE_ROOT, cuType, cuId, VARS, null};
        
        for (int i = children.length; i-- > 0; ) {
          varPath[varPath.length - 1] = children[i];
          varToCheckSum.put(children[i], db().getIntValue(varPath));
        }
      }
      return varToCheckSum;
    }
  }

  /**
   * The packed layout needs a read-modify-write of the whole array. For example, stored {a:1} plus
   * setVar(b,5) rewrites {a:1,b:5}. The plain layout writes just the one node.
   */
  public void setVar(String cuType, String cuId, String varId, int checkSum) throws IOException {
    if (EXTERN_VARS) {
      HashObjIntNS varToCheckSum = getCUState(cuType, cuId);
      if (varToCheckSum == null) {
        varToCheckSum = new HashObjIntNS();
      }
      varToCheckSum.put(varId, checkSum);
      setCUState(cuType, cuId, varToCheckSum);
    } else {
      String[] path = STATIC_PARENTS ? 
                       new String[]{SENT_CUSTATE_ROOT, cuType, cuId, varId} : 
                       new String[]{SENT_CUSTATE_ROOT, cuType, cuId, VARS, varId};
      db().setValue(path, checkSum);
    }
  }

  /**
   * Parent ids of one parent type are kept as a single String array at parents/parentCUType. A new
   * id is put first and a duplicate is ignored. For example, adding p2 to ["p1"] stores
   * ["p2","p1"].
   */
  public synchronized void addParent(String cuType, String cuId, String parentCUType, String parentCUId) throws IOException {
    if (STATIC_PARENTS) {
      return;
    }
    
    String[] path = {SENT_CUSTATE_ROOT, cuType, cuId, PARENTS, parentCUType};
    if (db().isPresent(path)) {
      String[] currentCUParrentIds = (String[])db().getValue(path);
      if (index(currentCUParrentIds, parentCUId) == -1) {
        String[] newParrentCUIds = new String[currentCUParrentIds.length + 1];
        newParrentCUIds[0] = parentCUId;
        System.arraycopy(currentCUParrentIds, 0, newParrentCUIds, 1, currentCUParrentIds.length);
        db().setValue(path, newParrentCUIds, (byte) 2);
      }
    } else {
      db().setValue(path, new String[]{parentCUId}, (byte) 2);
    }
  }

  /**
   * Returns null when STATIC_PARENTS is set, so callers must tell that apart from the empty array
   * returned when no parents are recorded.
   */
  public String[] getParents(String cuType, String cuId, String parentCUType) throws IOException {
    if (STATIC_PARENTS) {
      return (java.lang.String[])null;
    }
    
    String[] path = {SENT_CUSTATE_ROOT, cuType, cuId, PARENTS, parentCUType};
    if (db().isPresent(path)) {
      return (String[])db().getValue(path);
    } else {
      return new String[0];
    }
  }

  /**
   * Removes one matching id and deletes the node once its last id goes. For example, removing "b"
   * from ["a","b","c"] finds index 1, copies ["a"] and then ["c"], and stores ["a","c"].
   */
  public synchronized void removeParent(String cuType, String cuId, String parentCUType, String parentCUId) throws IOException {
    if (STATIC_PARENTS) {
      return;
    }
    
    String[] path = {SENT_CUSTATE_ROOT, cuType, cuId, PARENTS, parentCUType};
    if (db().isPresent(path)) {
      String[] currentCUParrentIds = (String[])db().getValue(path);
      int index = index(currentCUParrentIds, parentCUId);
      if (index != -1) {
        if (currentCUParrentIds.length == 1) {
          db().delete(path);
        } else {
          String[] newParrentCUIds = new String[currentCUParrentIds.length - 1];
          // Each copy is guarded so no zero-length copy runs when the removed id is first or last
          // in the array.
          if (index > 0) System.arraycopy(currentCUParrentIds, 0, newParrentCUIds, 0, index);
          if (index < currentCUParrentIds.length - 1) System.arraycopy(currentCUParrentIds, index + 1, newParrentCUIds, index, 
              currentCUParrentIds.length - 1 - index);
          db().setValue(path, newParrentCUIds, (byte) 2);
        }
      }
    }
  }
  
  public void removeCU(String cuType, String cuId) throws IOException {
    String[] path = {SENT_CUSTATE_ROOT, cuType, cuId};
    db().delete(path);
  }
  
  /**
   * Wrapping the array lets the store write it through MTPInfoArray.writeObject.
   */
  public void setMTPs(MTPInfo[] mtps) throws IOException {
    String[] path = {SENT_CUSTATE_ROOT, MTP};
    db().setValue(path, new MTPInfoArray(mtps), (byte) 20);
  }
  
  /**
   * A fresh wrapper is filled through readObject. An empty array, not null, is returned when
   * nothing was stored.
   */
  public MTPInfo[] getMTPs() throws IOException {
    String[] mtpPath = {SENT_CUSTATE_ROOT, MTP};
    if (db().isPresent(mtpPath)) {
      MTPInfoArray mtpArray = new MTPInfoArray();
      db().getValue(mtpPath, mtpArray);
      return mtpArray.array;
    } else {
      return new MTPInfo[0];
    }
  }
  
  public void cleanSentCUState() throws IOException {
    String[] path = {SENT_CUSTATE_ROOT};
    db().delete(path);
  }

  /**
   * The scan runs from the end, so the highest matching position is returned. A null array gives
   * -1, and a null str matches a null element.
   */
  public static int index(String[] arr, String str) {
    if (arr != null) {
      for (int i = arr.length; i-- > 0; ) {
        if (equals(str, arr[i])) {
          return i;
        }
      }
    }
    return -1;
  }

  /**
   * Null-safe equality: two nulls are equal, and null never equals a non-null string.
   */
  public static boolean equals(String s1, String s2) {
    if (s1 == null) {
      return s2 == null;
    }
    return s1.equals(s2);
  }

  /**
   * Reads pairs of a UTF key and an int until the empty-string terminator that extern appends. A
   * null array leaves cu untouched.
   */
  private static void intern(byte[] externalized, HashObjIntNS cu) throws IOException {
    if (externalized != null) {
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(externalized));
      String key;
      // an empty key terminates the list
      while ((key = dis.readUTF()).length() != 0) {
        cu.put(key, dis.readInt());
      }
    }
  }
  
  /**
   * For {a:3} the output is writeUTF("a") (3 bytes), then writeInt(3) (4 bytes), then writeUTF("")
   * (2 bytes), for 9 bytes in all.
   */
  private static byte[] extern(HashObjIntNS cu) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    for (int i = cu.keys.length; i-- > 0; ) {
      if (cu.keys[i] != null) {
        dos.writeUTF((String)cu.keys[i]);
        dos.writeInt(cu.values[i]);
      }
    }
    dos.writeUTF("");
    dos.flush();
    return baos.toByteArray();
  }
  
  /**
   * Lets an MTPInfo array be stored as one value: an int count followed by each element's own
   * serialized form.
   */
  private static class MTPInfoArray implements Externalizable {
    private MTPInfo[] array;
    
    /**
     * Used only before readObject, which allocates and fills array.
     */
    private MTPInfoArray() {
    }
    
    private MTPInfoArray(MTPInfo[] array) {
      this.array = array;
    }
    
    public void readObject(final InputStream is) throws Exception {
      // An existing DataInputStream is reused, so no second wrapper buffers or reads ahead of the
      // caller's stream.
      DataInputStream dis = is instanceof DataInputStream ? (DataInputStream)is : new DataInputStream(is);
      int len = dis.readInt();
      array = new MTPInfo[len];
      for (int i = 0; i < len; ++i) {
        array[i] = new MTPInfo();
        array[i].readObject(dis);
      }
    }
    
    public void writeObject(OutputStream os) throws Exception {
      DataOutputStream dos = os instanceof DataOutputStream ? (DataOutputStream)os : new DataOutputStream(os);
      // The count comes first because readObject needs it to size the array before reading any
      // element.
      dos.writeInt(array.length);
      for (int i = 0; i < array.length; ++i) {
        array[i].writeObject(dos);
      }
      // Flushing pushes anything the wrapper still holds into the caller's stream before control
      // returns.
      dos.flush();
    }
  }
}

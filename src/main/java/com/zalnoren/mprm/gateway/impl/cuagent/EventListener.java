/*
 * Receives control unit, hierarchy and state variable events from the platform, filters them and
 * turns each accepted one into a CUEventInfo that is added to the agent's storage before an
 * asynchronous flush of the event sender is requested. Platform callbacks and the package-private
 * sync variants share one path: a stop, managed-type and event-policy check, then an optional
 * detour through a suspend queue, then a method ending in 0 that gathers extra data and calls
 * fillEvent. While suspended, non-sync events are queued under the instance lock and later
 * replayed in order on an agent worker thread.
 */
package com.zalnoren.mprm.gateway.impl.cuagent;

import com.zalnoren.mprm.data.clientcu.CUProtocol;
import com.zalnoren.mprm.data.clientcu.spi.CUEventInfo;
import com.zalnoren.mprm.gateway.impl.cuagent.match.CU;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import org.mbs.services.cu.ControlUnit;
import org.mbs.services.cu.ControlUnitListenerTS;
import org.mbs.services.cu.HierarchyListenerTS;
import org.mbs.services.cu.StateVariableListenerTS;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Registered as one service object under three listener interfaces, so every callback from the
 * platform arrives on this single instance and shares its suspend state.
 */
public class EventListener implements ControlUnitListenerTS, StateVariableListenerTS, HierarchyListenerTS {

  public static final String CAT = "CUAGENT.EVENT_LISTENER";

  /**
   * Read once from a system property; when true, sync control unit and hierarchy events also
   * honour the skip policy, while sync state variable events never consult the policy at all.
   */
  public static final boolean DONT_SEND_SKIP_EVENTS_ON_SYNC = Boolean.getBoolean("mprm.ccu.dontSendSkipEventsOnSync");

  private final ServiceRegistration cuReg;
  private final ServiceRegistration hReg;
  private final ServiceRegistration svReg;

  private final Agent agent;
  /**
   * Non-null from the first suspend until a drain finds it empty while not suspended; as long as
   * it exists, new non-sync events are appended instead of being processed, which keeps their
   * order behind the queued ones.
   */
  private LinkedList suspendQueue;
  /**
   * suspended follows the last suspend call; processing is true while a drain thread owns the
   * queue, so a second resume does not start another drain.
   */
  private boolean suspended, processing;

  /**
   * The same props dictionary, marking the listeners as wanting synchronous delivery, is passed to
   * all three registrations.
   */
  EventListener(Agent agent) {
    this.agent = agent;

    BundleContext bc = agent.getBC();
    Dictionary props = new Hashtable(2);
    props.put("mbs.control.event.sync", "true");
    cuReg = bc.registerService(ControlUnitListenerTS.class.getName(), this, props);

    hReg = bc.registerService(HierarchyListenerTS.class.getName(), this, props);

    svReg = bc.registerService(StateVariableListenerTS.class.getName(), this, props);
  }

  /**
   * Unregisters the three listener services in the reverse of the order they were registered in.
   */
  void close() {
    svReg.unregister(); // sv
    hReg.unregister(); // h
    cuReg.unregister(); // cu
  }

  public void controlUnitEvent(int eventType, String cuType, String cuId, long timestamp) {
    controlUnitEvent(eventType, cuType, cuId, timestamp, false);
  }

  /**
   * Entry used inside the agent with an explicit sync flag; the timestamp is the current time, not
   * one from the platform.
   */
  void controlUnitEvent(int eventType, String cuType, String cuId, boolean sync) {
    controlUnitEvent(eventType, cuType, cuId, System.currentTimeMillis(), sync);
  }

  private void controlUnitEvent(int eventType, String cuType, String cuId, long timestamp, boolean sync) {
    if (agent.isDebugOn(CAT, 4)) {
      agent.debug(CAT, " controlUnitEvent: " + eventType + ", cu: " + cuType + ":" + cuId + " (ts: " + timestamp + "), sync: " + sync);
    }

    if (agent.isFWStopping()) {
      agent.debug(CAT, "   FW is stopping. skip event!");
      return;
    }

    if (!agent.getConfig().isManagedType(cuType)) {
      agent.debug(CAT, "   Not a managed type.");
      return;
    }

    // A CUImpl is built only when a unit id exists and configuration enables unit-aware policies;
    // type-level events can arrive with a null cuId.
    int eventPolicy = agent.getConfig().eventPolicy(cuType, cuId, cuId != null && agent.getConfig().getEventsCUSVSupport() ? new CUImpl(cuType, cuId) : null);
    if (!sync) {
      if (eventPolicy == Config.EVENT_POLICY_SKIP) {
        // skip
        agent.debug(CAT, "   Config.EVENT_POLICY_SKIP - skip.");
        return;
      } else if (eventPolicy == Config.EVENT_POLICY_ONLINE_ONLY) {
        // online only
        if (agent.getConnection() == null) {
          // skip
          agent.debug(CAT, "   Config.EVENT_POLICY_ONLINE_ONLY, no connection - skip.");
          return;
        }
      }
    } else if (DONT_SEND_SKIP_EVENTS_ON_SYNC && eventPolicy == Config.EVENT_POLICY_SKIP) {
      // skip
      agent.debug(CAT, "   Config.EVENT_POLICY_SKIP - skip.");
      return;
    }

    // Sync events are handled on the caller's thread right away, even while suspended, so they can
    // overtake queued events.
    if (sync) {
      controlUnitEvent0(eventType, cuType, cuId, timestamp, eventPolicy);
      return;
    }
    // The queue is checked under the lock that suspend() and the drain thread also hold, so an
    // event is either queued or processed, never lost between the two.
    synchronized (this) {
      if (suspendQueue != null) {
        agent.debug(CAT, " Add to suspendQueue");
        // Only type, id and timestamp are kept; version, state and parents are read from the
        // platform at replay time, and the computed policy is dropped.
        suspendQueue.add(new CUEventInfo(eventType, cuType, null, cuId, (String[][]) null, null, timestamp));
        return;
      }
    }
    controlUnitEvent0(eventType, cuType, cuId, timestamp, eventPolicy);
  }

  // may call into platform (to get extra information needed for event)
  private void controlUnitEvent0(int eventType, String cuType, String cuId, long timestamp, int eventPolicy) {
    // These stay null unless the event type needs them; the event is built with whatever was
    // filled in.
    String cuTypeVersion = null;
    String[][] parents = null;
    Dictionary state = null;

    // A failure reading the type version drops this event entirely rather than storing it
    // incomplete.
    if (eventType == 3) {
      // type appeared
      try {
        cuTypeVersion = agent.getCUAdmin().getControlUnitTypeVersion(cuType);
      } catch (Exception e) {
        agent.error(CAT, "Error while receiving TYPE APPEARED event. Event will not be delivered.", e);
        return;
      }
    } else if (eventType == 1) {
      // control unit appeared
      try {
        ControlUnit providedUnit = agent.getCUAdmin().getControlUnit(cuType, cuId);
        String[] stateInterface = agent.getStateInterface(cuType, cuId, false);
        // Capacity equals the variable count and the load factor is 2, so the table never
        // rehashes; wrapNull is applied because Hashtable rejects null values.
        state = new Hashtable(stateInterface.length, (float) 2);
        for (int i = 0; i < stateInterface.length; i++) {
          Object value = providedUnit.queryStateVariable(stateInterface[i]);
          state.put(stateInterface[i], CUProtocol.wrapNull(value));
        }

        if (Debug.TRACE_LISTEN && agent.isDebugOn(CAT, 4)) {
          agent.debug(CAT, " Filling parent info for " + cuType + ":" + cuId);
        }
        String[] parentTypes = agent.getCUAdmin().getParentControlUnitTypes(cuType);
        if (parentTypes == null || parentTypes.length == 0) {
          if (Debug.TRACE_LISTEN) {
            agent.debug(CAT, "   No parents types returned!");
          }
        } else {
          List parentsList = new ArrayList(parentTypes.length);
          // Types and ids are walked from last to first, so parents lists entries in reverse of
          // the order the admin returned them.
          for (int i = parentTypes.length; --i >= 0;) {
            if (Debug.TRACE_LISTEN && agent.isDebugOn(CAT, 4)) {
              agent.debug(CAT, "   Setting parents of type: " + parentTypes[i]);
            }
            String[] parentIds = agent.getCUAdmin().getParentControlUnits(cuType, cuId, parentTypes[i]);
            if (parentIds != null) {
              for (int j = parentIds.length; --j >= 0;) {
                parentsList.add(new String[]{parentTypes[i], parentIds[j]});
              }
            }
          }
          if (Debug.TRACE_LISTEN && agent.isDebugOn(CAT, 4)) {
            agent.debug(CAT, "   Total parents count: " + parentsList.size());
          }
          // parents stays null rather than an empty array when no parent ids were found.
          if (!parentsList.isEmpty()) {
            parents = (String[][]) parentsList.toArray(new String[parentsList.size()][]);
          }
        }
      } catch (Exception e) {
        agent.error(CAT, e);
        return;
      }
    }

    CUEventInfo cuEventInfo = new CUEventInfo(eventType, cuType, cuTypeVersion, cuId, parents, state, timestamp);
    try {
      fillEvent(cuEventInfo, eventPolicy == Config.EVENT_POLICY_ONLINE_ONLY);

      // Once the type event is stored, each existing unit of the new type is reported through the
      // public non-sync path, so those events pass the policy check and may be queued; a type with
      // three units adds three appeared events after it.
      if (eventType == 3) {
        // report the already existing units of the new type as appeared
        String[] cuIds = agent.getCUAdmin().findControlUnits(cuType, null, null);
        if (cuIds != null) {
          for (int i = 0; i < cuIds.length; i++) {
            controlUnitEvent(1, cuType, cuIds[i], System.currentTimeMillis());
          }
        }
      }
    } catch (Exception e) {
      agent.error(CAT, e);
    }
  }

  public void hierarchyChanged(int eventType, String cuType, String cuId, String parentType, String parentId, long timestamp) {
    hierarchyChanged(eventType, cuType, cuId, parentType, parentId, timestamp, false);
  }

  void hierarchyChanged(int eventType, String cuType, String cuId, String parentType, String parentId, boolean sync) {
    hierarchyChanged(eventType, cuType, cuId, parentType, parentId, System.currentTimeMillis(), sync);
  }

  private void hierarchyChanged(int eventType, String cuType, String cuId, String parentType, String parentId, long timestamp, boolean sync) {
    if (agent.isDebugOn(CAT, 4)) {
      agent.debug(CAT, "  hierarchyChanged: " + eventType + ", cu: " + cuType + ":" + cuId + ", parentCU: " + parentType + ":" + parentId + " (ts: " + timestamp + "), sync: " + sync);
    }

    if (agent.isFWStopping()) {
      agent.debug(CAT, "   FW is stopping. skip event!");
      return;
    }

    if (!agent.getConfig().isManagedType(cuType)) {
      agent.debug(CAT, "   Not a managed type.");
      return;
    }

    // Unlike controlUnitEvent, a CUImpl is built here whether or not cuId is null.
    int eventPolicy = agent.getConfig().eventPolicy(cuType, cuId, agent.getConfig().getEventsCUSVSupport() ? new CUImpl(cuType, cuId) : null);
    if (!sync) {
      if (eventPolicy == Config.EVENT_POLICY_SKIP) {
        // skip
        agent.debug(CAT, "   Config.EVENT_POLICY_SKIP - skip.");
        return;
      } else if (eventPolicy == Config.EVENT_POLICY_ONLINE_ONLY) {
        // online only
        if (agent.getConnection() == null) {
          // skip
          agent.debug(CAT, "   Config.EVENT_POLICY_ONLINE_ONLY, no connection - skip.");
          return;
        }
      }
    } else if (DONT_SEND_SKIP_EVENTS_ON_SYNC && eventPolicy == Config.EVENT_POLICY_SKIP) {
      // skip
      agent.debug(CAT, "   Config.EVENT_POLICY_SKIP - skip.");
      return;
    }

    if (sync) {
      hierarchyChanged0(eventType, cuType, cuId, parentType, parentId, timestamp, eventPolicy);
      return;
    }
    synchronized (this) {
      if (suspendQueue != null) {
        agent.debug(CAT, " Add to suspendQueue");
        suspendQueue.add(new CUEventInfo(eventType, cuType, cuId, parentType, parentId, timestamp));
        return;
      }
    }
    hierarchyChanged0(eventType, cuType, cuId, parentType, parentId, timestamp, eventPolicy);
  }

  // may call into platform (to get extra information needed for event)
  private void hierarchyChanged0(int eventType, String cuType, String cuId, String parentType, String parentId, long timestamp, int eventPolicy) {
    // no additional information to retrieve for hierarchy events
    CUEventInfo cuEventInfo = new CUEventInfo(eventType, cuType, cuId, parentType, parentId, timestamp);
    try {
      fillEvent(cuEventInfo, eventPolicy == Config.EVENT_POLICY_ONLINE_ONLY);
    } catch (Exception e) {
      agent.error(CAT, e);
    }
  }

  public void stateVariableChanged(String cuType, String cuId, String varId, Object value, long timestamp) {
    stateVariableChanged(cuType, cuId, varId, value, timestamp, false);
  }

  void stateVariableChanged(String cuType, String cuId, String varId, Object value, boolean sync) {
    stateVariableChanged(cuType, cuId, varId, value, System.currentTimeMillis(), sync);
  }

  private void stateVariableChanged(String cuType, String cuId, String varId, Object value, long timestamp, boolean sync) {
    if (agent.isDebugOn(CAT, 4)) {
      agent.debug(CAT, "  stateVariableChanged: cuType: " + cuType + ":" + cuId + ", var: " + varId + "->" + value + " (ts: " + timestamp + ")" + ", sync: " + sync);
    }

    if (agent.isFWStopping()) {
      agent.debug(CAT, "   FW is stopping. skip event!");
      return;
    }

    if (!agent.getConfig().isManagedType(cuType)) {
      agent.debug(CAT, "   Not a managed type.");
      return;
    }

    int eventPolicy;
    // Sync state variable events are forced to online-only and skip both the policy lookup and the
    // connection check.
    if (sync) {
      // online only
      eventPolicy = Config.EVENT_POLICY_ONLINE_ONLY;
    } else {
      eventPolicy = agent.getConfig().eventPolicy(cuType, cuId, varId, agent.getConfig().getEventsCUSVSupport() ? new CUImpl(cuType, cuId) : null);
      if (eventPolicy == Config.EVENT_POLICY_SKIP) {
        // skip
        agent.debug(CAT, "   Config.EVENT_POLICY_SKIP - skip.");
        return;
      } else if (eventPolicy == Config.EVENT_POLICY_ONLINE_ONLY) {
        // online only
        if (agent.getConnection() == null) {
          // skip
          agent.debug(CAT, "   Config.EVENT_POLICY_ONLINE_ONLY, no connection - skip.");
          return;
        }
      }
    }

    if (sync) {
      stateVariableChanged0(cuType, cuId, varId, value, timestamp, eventPolicy);
      return;
    }
    synchronized (this) {
      if (suspendQueue != null) {
        agent.debug(CAT, " Add to suspendQueue");
        suspendQueue.add(new CUEventInfo(cuType, cuId, varId, value, timestamp));
        return;
      }
    }
    stateVariableChanged0(cuType, cuId, varId, value, timestamp, eventPolicy);
  }

  // may call into platform (to get extra information needed for event)
  private void stateVariableChanged0(String cuType, String cuId, String varId, Object value, long timestamp, int eventPolicy) {
    // no additional information to retrieve for state variable events
    CUEventInfo cuEventInfo = new CUEventInfo(cuType, cuId, varId, value, timestamp);
    try {
      fillEvent(cuEventInfo, eventPolicy == Config.EVENT_POLICY_ONLINE_ONLY);
    } catch (Exception e) {
      agent.error(CAT, e);
    }
  }

  /**
   * Stores the reported unit ids of a type as one online-only event; there is no managed-type,
   * policy or suspend check here.
   */
  public void cuIDs(String cuType, String[] cuIds) {
    if (Debug.TRACE_SYNC && agent.isDebugOn(CAT, 4)) {
      agent.debug(CAT, " cuIDs: cu: " + cuType + ":");
      if (cuIds == null) {
        agent.debug(CAT, "   null");
      } else {
        for (int i = 0; i < cuIds.length; i++) {
          agent.debug(CAT, "   [" + i + "]: " + cuIds[i]);
        }
      }
    }
    if (agent.isFWStopping()) {
      agent.debug(CAT, "   FW is stopping. skip event!");
      return;
    }

    CUEventInfo cuEventInfo = new CUEventInfo(cuType, cuIds);
    try {
      fillEvent(cuEventInfo, true);
    } catch (Exception e) {
      agent.error(CAT, e);
    }
  }

  /**
   * Carries either the value or the error for a correlator, never both; stored without the
   * online-only flag and without checking whether the framework is stopping.
   */
  public void result(byte eventType, String correlator, Object value, Exception error) {
    if (agent.isDebugOn(CAT, 4)) {
      agent.debug(CAT, " Result: eventType: " + eventType + ", correlator: " + correlator);
    }

    CUEventInfo cuEventInfo;
    if (error == null) {
      cuEventInfo = new CUEventInfo(eventType, correlator, value, null);
    } else {
      cuEventInfo = new CUEventInfo(eventType, correlator, (Object) null, error);
    }

    try {
      fillEvent(cuEventInfo, false);
    } catch (Exception e) {
      agent.error(CAT, e);
    }
  }

  /**
   * Repeated calls with the same flag do nothing. Resuming starts a drain only if none is running
   * and the queue holds events; an empty queue is just discarded.
   */
  synchronized void suspend(boolean suspend) {
    if (suspend) {
      if (!suspended) {
        suspended = true;
        if (suspendQueue == null) {
          suspendQueue = new LinkedList();
        }
      }
    } else {
      if (suspended) {
        suspended = false;
        if (processing || suspendQueue == null) {
          return;
        }
        if (suspendQueue.isEmpty()) {
          suspendQueue = null;
          return;
        }
        processing = true;
        // Each event is removed under the lock but processed outside it, so callbacks can keep
        // appending while the drain runs. Suspending again stops the drain and keeps the queue for
        // the next resume.
        agent.execute(new Runnable() {
          public void run() {
            for (; ; ) {
              CUEventInfo cuEvent;
              synchronized (EventListener.this) {
                if (suspended || suspendQueue.isEmpty()) {
                  processing = false;
                  if (!suspended) {
                    suspendQueue = null;
                  }
                  return;
                }
                cuEvent = (CUEventInfo) suspendQueue.removeFirst();
              }
              try {
                switch (cuEvent.getEventType()) {
                  // control unit events
                  case CUEventInfo.CU_TYPE_APPEARED:
                  case CUEventInfo.CU_TYPE_DISAPPEARED:
                  case CUEventInfo.CU_ADDED:
                  case CUEventInfo.CU_REMOVED: {
                    // Replay passes policy 0, so onlineOnly is false for every replayed event, and
                    // the stored event type is mapped back to the listener's numbering.
                    controlUnitEvent0(CUEventInfo.toCUEventType(cuEvent.getEventType()), cuEvent.getCUType(), cuEvent.getCUId(), cuEvent.getTimestamp(), 0);
                    break;
                  }
                  // hierarchy events
                  case CUEventInfo.CU_ATTACHED:
                  case CUEventInfo.CU_DETACHED: {
                    hierarchyChanged0(CUEventInfo.toHEventType(cuEvent.getEventType()), cuEvent.getCUType(), cuEvent.getCUId(), cuEvent.getParentType(), cuEvent.getParentId(), cuEvent.getTimestamp(), 0);
                    break;
                  }
                  // state variable changed
                  case CUEventInfo.CU_VAR_CHANGED: {
                    stateVariableChanged0(cuEvent.getCUType() , cuEvent.getCUId(), cuEvent.getVarId(), cuEvent.getValue(), cuEvent.getTimestamp(), 0);
                    break;
                  }
                }
              } catch (Throwable t) {
                agent.error(CAT, t);
              }
            }
          }
        }, "CU Agent - Suspended Events Processor Thread");
      }
    }
  }

  /**
   * Computes a search key for the event, adds the event to storage under that key, then requests
   * an asynchronous flush; exceptions from storage or config reach the caller, which logs them.
   */
  private void fillEvent(CUEventInfo cuEventInfo, boolean onlineOnly) throws Exception {
    if (Debug.TRACE_LISTEN && agent.isDebugOn(CAT, 4)) {
      agent.debug(CAT, " Fill event: " + cuEventInfo);
    }
    int searchKey;
    switch (cuEventInfo.getEventType()) {
      // state variable changed
      case CUEventInfo.CU_VAR_CHANGED: {
        // A positive skip period for this variable makes events in the same time bucket share a
        // key, and the storage is told to invalidate the last event matching that key before the
        // new one is added.
        int frequentSkipPeriod = agent.getConfig().getSkipFrequentPeriod(cuEventInfo.getCUType(), cuEventInfo.getCUId(), cuEventInfo.getVarId(), agent.getConfig().getEventsCUSVSupport() ? new CUImpl(cuEventInfo.getCUType(), cuEventInfo.getCUId()) : null);
        if (frequentSkipPeriod > 0) {
          if (Debug.TRACE_LISTEN && agent.isDebugOn(CAT, 4)) {
            agent.debug(CAT, "  frequentSkipPeriod: " + frequentSkipPeriod);
          }
          searchKey = getSearchKey(cuEventInfo, frequentSkipPeriod);
          agent.getStorage().invalidateLastMatchingEvent(searchKey, cuEventInfo);
        } else {
          searchKey = getSearchKey(cuEventInfo, 0);
        }
        break;
      }
      default: {
        searchKey = getSearchKey(cuEventInfo, 0);
      }
    }

    if (agent.isDebugOn(CAT, 4)) {
      agent.debug(CAT, "  < event: " + cuEventInfo + ", onlineOnly: " + onlineOnly);
    }

    agent.getStorage().addEvent(searchKey, cuEventInfo, onlineOnly);
    agent.getEventSender().flushAsync();
  }

  /**
   * State variable events get a key mixing event type, cuType, cuId and varId, each step computing
   * key*32 + hash; every other event type gets 0. With a period, the bucket start is mixed in as
   * well: for period 1000, timestamps 12345 and 12999 both add 12000, while 13001 adds 13000.
   */
  private int getSearchKey(CUEventInfo cuEventInfo, int frequencyPeriod) {
    switch (cuEventInfo.getEventType()) {
      // state variable changed
      case CUEventInfo.CU_VAR_CHANGED:
        int searchKey = cuEventInfo.getEventType();
        searchKey += (searchKey * 31) + cuEventInfo.getCUType().hashCode();
        searchKey += (searchKey * 31) + cuEventInfo.getCUId().hashCode();
        searchKey += (searchKey * 31) + cuEventInfo.getVarId().hashCode();
        if (frequencyPeriod > 0) {
          // The long bucket value is narrowed back to int by the compound assignment.
          searchKey += (searchKey * 31) + (cuEventInfo.getTimestamp() / frequencyPeriod) * frequencyPeriod;
        }
        return searchKey;

      default:
        return 0;
    }
  }

  /**
   * Gives configuration matching a lazy view of one unit: its state interface is fetched once and
   * cached, while state variables are queried live on each call.
   */
  private class CUImpl implements CU {

    private final String cuType;
    private final String cuId;
    private volatile String[] stateInterface;

    private CUImpl(String cuType, String cuId) {
      this.cuType = cuType;
      this.cuId = cuId;
    }

    /**
     * A failed lookup returns an empty array without caching it, so the next call tries the lookup
     * again.
     */
    public String[] getInterface() {
      if (stateInterface == null) {
        try {
          stateInterface = agent.getStateInterface(cuType, cuId, false);
        } catch (Exception e) {
          agent.error(CAT, e);
          return new String[0];
        }
      }
      return stateInterface;
    }

    public Object queryStateVar(String varid) {
      return agent.getCUAdmin().queryStateVariable(cuType, cuId, varid);
    }
  }
}

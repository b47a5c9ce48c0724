/*
 * Central administration point for control units: it keeps a table of providers keyed by control
 * unit type, shared with two trackers, and routes queries, action calls, creation and destruction
 * to the provider registered for a type. Change reports from providers (control unit, hierarchy
 * and state variable events) are validated, queued on a background notification thread for
 * asynchronous listeners, and then delivered on the caller's thread to synchronous listeners using
 * pooled event objects. Blocking operations wrap the callback-based ones in a private callback
 * that waits until a result or error arrives. The constructor starts the listener trackers, the
 * thread and the provider trackers in that order, and finish closes them in exact reverse order
 * before clearing the pool.
 */
package com.zalnoren.mprm.gateway.impl.cuadmin;

import com.zalnoren.mprm.gateway.impl.cuagent.Debug;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.mbs.services.cu.ControlUnit;
import org.mbs.services.cu.ControlUnitListener;
import org.mbs.services.cu.ControlUnitListenerTS;
import org.mbs.services.cu.HierarchyListener;
import org.mbs.services.cu.HierarchyListenerTS;
import org.mbs.services.cu.StateVariableListener;
import org.mbs.services.cu.StateVariableListenerTS;
import org.mbs.services.cu.async.ControlUnitASync;
import org.mbs.services.cu.async.ControlUnitAdminASync;
import org.mbs.services.cu.async.ResultCallback;
import org.mbs.services.cu.async.spi.ControlUnitFactoryASync;
import org.mbs.services.cu.async.spi.ResultCallbackFactory;
import org.mbs.services.cu.spi.CUAdminCallback;
import org.mbs.services.cu.spi.ControlUnitFactory;
import org.mbs.services.metatype.MetaDataPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Serves callers through the admin interface, providers through the callback interface, and the
 * metatype plugin hook through processed.
 */
public class ControlUnitAdminImpl implements ControlUnitAdminASync, CUAdminCallback, MetaDataPlugin {

  //debug category
  public static final String CAT = "CUADMIN";
  /**
   * System property read by processed; Boolean.getBoolean treats it as true only when it is set to
   * "true", ignoring case.
   */
  private static final String STORE_METATYPE_ON = "mbs.cuadmin.metatype.store";

    // Exception messages
  private static final String NO_CONTROL_UNIT_TYPE_PROVIDED = "No control unit type provided";
  /**
   * These messages become the text of the NullPointerException thrown by checkArgument when the
   * matching argument is null.
   */
  private static final String NO_CONTROL_UNIT_ID_PROVIDED = "No control unit ID provided";
  private static final String NO_PARENT_CONTROL_UNIT_TYPE_PROVIDED = "No parent control unit type provided";
  private static final String NO_PARENT_CONTROL_UNIT_ID_PROVIDED = "No parent control unit id provided";
  private static final String NO_CHILD_CONTROL_UNIT_TYPE_PROVIDED = "No child control unit type provided";
  private static final String NO_CHILD_CONTROL_UNIT_ID_PROVIDED = "No child control unit ID provided";
  private static final String NO_STATE_VARIABLE_ID_PROVIDED = "No state variable ID provided";
  private static final String NO_NEW_VALUES_PROVIDED = "No new values provided";

  private final CUFactoryTracker cuFactoryTracker;
  private final ManagedCUTracker managedCUTracker;
  private final ListenersTracker cuListenersTracker;
  private final ListenersTracker hierarchyListenersTracker;
  private final ListenersTracker svListenersTracker;
  /**
   * Maps a control unit type string to its provider. The same value is cast to CUProvider,
   * ControlUnitFactory and ControlUnitFactoryASync in different methods, so each entry must
   * implement all three or that method throws ClassCastException. Enumerations lock the table with
   * synchronized.
   */
  private final Hashtable cuProviders;
  /**
   * Every event is handed to this thread first, whether or not synchronous listeners exist.
   */
  private final NotifyListenersThread notifyAsyncListenersThread;
  /**
   * Supplies EventData objects for synchronous delivery; each one obtained is released right after
   * the listeners have been notified.
   */
  private final EventDataPool eventDataPool;
  /**
   * Tracks ResultCallbackFactory services; getResultCallback asks each of them in turn.
   */
  private final ServiceTracker resCallbackFactoryTracker;

  private final Debug debug;
  
  public ControlUnitAdminImpl(BundleContext bc, Debug debug) {
    cuProviders = new Hashtable();
    eventDataPool = new EventDataPool();
    this.debug = debug;
    
    // Each listener or factory Class is computed on first construction and cached in a static
    // field for later instances. It is taken as the component type of an empty array of the
    // interface.
    Class tmpClass = resultCallbackFactoryClass;
    if (tmpClass  == null) {
        tmpClass = (new ResultCallbackFactory[0]).getClass().getComponentType();
        resultCallbackFactoryClass = tmpClass;
    }
    resCallbackFactoryTracker = new ServiceTracker(bc, tmpClass.getName(), null);
    resCallbackFactoryTracker.open();
    // Both provider trackers fill the same table that the lookup methods read; they receive this
    // object as their callback only later, in init.
    cuFactoryTracker = new CUFactoryTracker(cuProviders, bc, debug);
    managedCUTracker = new ManagedCUTracker(cuProviders, bc, debug);
    
    tmpClass = controlUnitListenerClass;
    if (tmpClass == null) {
        tmpClass = (new ControlUnitListener[0]).getClass().getComponentType();
        controlUnitListenerClass = tmpClass;
    }
    Class tmpTsClass = controlUnitListenerTSClass;
    if (tmpTsClass == null) {
        tmpTsClass = (new ControlUnitListenerTS[0]).getClass().getComponentType();
        controlUnitListenerTSClass = tmpTsClass;
    }
    // Each listener tracker follows both the plain and the TS variant of one listener interface,
    // and carries its own name string.
    cuListenersTracker = new ListenersTracker(bc, debug,
      new Class[] {tmpClass, tmpTsClass}, "CUADMIN.CU_LISTENERS_TRACKER");
    
    tmpClass = hierarchyListenerClass;
    if (tmpClass == null) {
        tmpClass = (new HierarchyListener[0]).getClass().getComponentType();
        hierarchyListenerClass = tmpClass;
    }
    tmpTsClass = hierarchyListenerTSClass;
    if (tmpTsClass == null) {
        tmpTsClass = (new HierarchyListenerTS[0]).getClass().getComponentType();
        hierarchyListenerTSClass = tmpTsClass;
    }
    hierarchyListenersTracker = new ListenersTracker(bc, debug,
      new Class[] {tmpClass, tmpTsClass}, "CUADMIN.H_LISTENERS_TRACKER");
    
    tmpClass = stateVariableListenerClass;
    if (tmpClass == null) {
        tmpClass = (new StateVariableListener[0]).getClass().getComponentType();
        stateVariableListenerClass = tmpClass;
    }
    tmpTsClass = stateVariableListenerTSClass;
    if (tmpTsClass == null) {
        tmpTsClass = (new StateVariableListenerTS[0]).getClass().getComponentType();
        stateVariableListenerTSClass = tmpTsClass;
    }
    svListenersTracker = new ListenersTracker(bc, debug,
      new Class[] {tmpClass, tmpTsClass}, "CUADMIN.SV_LISTENERS_TRACKER");
    
    // The thread gets all three listener trackers so it can dispatch each kind of queued event to
    // the matching listeners.
    notifyAsyncListenersThread = new NotifyListenersThread(
      eventDataPool,    cuListenersTracker, svListenersTracker, hierarchyListenersTracker);
    
    // Order matters: listeners and the notification thread start first, and the provider trackers
    // get this object as callback last, so events reported as soon as providers appear already
    // have running listener trackers and a started thread to receive them.
    cuListenersTracker.init();
    hierarchyListenersTracker.init();
    svListenersTracker.init();
    notifyAsyncListenersThread.init();
    cuFactoryTracker.init(this);
    managedCUTracker.init(this);
  }
  
  /**
   * Provider trackers close first so no new events are reported, then the thread, then the
   * listener trackers; the pool is emptied and the callback factory tracker closed at the end.
   */
  public void finish() {
    managedCUTracker.close();
    cuFactoryTracker.close();
    notifyAsyncListenersThread.close();
    svListenersTracker.close();
    hierarchyListenersTracker.close();
    cuListenersTracker.close();
    
    eventDataPool.clear();
    resCallbackFactoryTracker.close();
  }
  
  /**
   * Ignores pid; the answer depends only on the system property, so an unset property gives false.
   */
  public final boolean processed(String pid) {
      return Boolean.getBoolean(STORE_METATYPE_ON); 
  }
    
  /**
   * Variants without a timestamp stamp the event with the current wall-clock time in milliseconds
   * and delegate.
   */
  public void controlUnitEvent(int eventType, String type, String id) {
    controlUnitEvent(eventType, type, id, System.currentTimeMillis());
  }

  public void controlUnitEvent(int eventType, String type, String id, long ts) {
    // Only event types 1 to 4 pass; any other value throws IllegalArgumentException before
    // anything is queued.
    chekIsValidCUEventType(eventType);
    checkArgument(type, NO_CONTROL_UNIT_TYPE_PROVIDED);
    // event types 3 and 4 may come without a control unit ID
    if (id == null && eventType != 3 && eventType != 4) {
      throw new NullPointerException(NO_CONTROL_UNIT_ID_PROVIDED);
    }
    if (debug.isDebugOn(CAT, 4)) {
        debug.debug(CAT, "controlUnitEvent: " + eventType 
                    + ", cu: " + type + ":" + id + " (ts: " + ts + ")");
    }    
    // Queued for asynchronous delivery unconditionally; synchronous listeners are then notified on
    // the reporting provider's thread, so a slow synchronous listener delays the provider.
    notifyAsyncListenersThread.addCUEvent(eventType, type, id, ts);
    if (cuListenersTracker.hasSyncListeners()) {
      // A pooled object is borrowed only when a synchronous listener exists. If
      // notifySyncListeners throws, the release step is skipped and the exception reaches the
      // provider.
      EventData ev = eventDataPool.getEventData(eventType, type, id, ts);
      cuListenersTracker.notifySyncListeners(ev);
      eventDataPool.releaseEventData(ev);
    }
  }


  public void hierarchyChanged(int eventType, String subType, String subId, String type, String id) {
    hierarchyChanged(eventType, subType, subId, type, id, System.currentTimeMillis());
  }

  public void hierarchyChanged(int eventType, 
                               String subType, String subId, String type, String id, long ts) {
    // Only hierarchy event types 1 and 2 are accepted, and unlike control unit events all four
    // identifiers are required here.
    checkIsValidHierarchyEventType(eventType);
    checkArgument(subType, NO_CHILD_CONTROL_UNIT_TYPE_PROVIDED);
    checkArgument(subId, NO_CHILD_CONTROL_UNIT_ID_PROVIDED);
    checkArgument(type, NO_PARENT_CONTROL_UNIT_TYPE_PROVIDED);
    checkArgument(id, NO_PARENT_CONTROL_UNIT_ID_PROVIDED);
    
    if (debug.isDebugOn(CAT, 4)) {
        debug.debug(CAT, "hierarchyChangedEvent: " + eventType
                    + ", cu: " + subType + ":" + subId
                    + ", parent: " + type + ":" + id + " (ts: " + ts +")");
    }
    notifyAsyncListenersThread.addHierachyEvent(eventType, subType, subId, type, id, ts);
    if (hierarchyListenersTracker.hasSyncListeners()) {
      EventData ev = eventDataPool.getEventData(eventType, subType, subId, type, id, ts);
      hierarchyListenersTracker.notifySyncListeners(ev);
      eventDataPool.releaseEventData(ev);
    }
  }

  public void stateVariableChanged(String cuType, String cuId, String sVarId, Object newValue) {
    stateVariableChanged(cuType, cuId, sVarId, newValue, System.currentTimeMillis());
  }

  /**
   * newValue is not checked, so a null value is queued and delivered as is.
   */
  public void stateVariableChanged(String cuType, String cuId, String sVarId, Object newValue, long ts) {

    checkArgument(cuType, NO_CONTROL_UNIT_TYPE_PROVIDED);
    checkArgument(cuId, NO_CONTROL_UNIT_ID_PROVIDED);
    checkArgument(sVarId, NO_STATE_VARIABLE_ID_PROVIDED);
    
    if (debug.isDebugOn(CAT, 4)) {
        debug.debug(CAT, "stateVariableChangedEvent: cu: " + cuType + ":" + cuId 
             + ", varId: " + sVarId + "->" + newValue + " (ts: " + ts + ")");
    }
    notifyAsyncListenersThread.addSVEvent(cuType, cuId, sVarId, newValue, ts);
    if (svListenersTracker.hasSyncListeners()) {
      EventData ev = eventDataPool.getEventData(cuType, cuId, sVarId, newValue, ts);
      svListenersTracker.notifySyncListeners(ev);
      eventDataPool.releaseEventData(ev);
    }
  }

  public void stateVariablesChanged(String cuType, String cuID, Dictionary values) {
    stateVariablesChanged(cuType, cuID, values, System.currentTimeMillis());
  }
  
  /**
   * Batch form: the dictionary must be non-null, and unlike the single-variable form it writes no
   * debug output.
   */
  public void stateVariablesChanged(String cuType, String cuID, Dictionary values, long ts) {
    checkArgument(cuType, NO_CONTROL_UNIT_TYPE_PROVIDED);
    checkArgument(cuID, NO_CONTROL_UNIT_ID_PROVIDED);
    checkArgument(values, NO_NEW_VALUES_PROVIDED);
    
    // Same queue method name as the single-variable case, with the overload that takes the whole
    // dictionary.
    notifyAsyncListenersThread.addSVEvent(cuType, cuID, values, ts);
    if (svListenersTracker.hasSyncListeners()) {
      EventData ev = eventDataPool.getEventData(cuType, cuID, values, ts);
      svListenersTracker.notifySyncListeners(ev);
      eventDataPool.releaseEventData(ev);
    }
  }
  
  /**
   * @return  null if there is no control unit providers.
   */    
  public String[] getControlUnitTypes() {
    // Locking keeps the array size and the number of enumerated keys in step. With no providers
    // the result is null rather than an empty array; with two types it is a two-element array in
    // Hashtable key order, which is unspecified.
    synchronized (cuProviders) {
      if (cuProviders.size() == 0)
        return null;

      String [] result = new String[cuProviders.size()];
      int index = 0;
      for (Enumeration types = cuProviders.keys(); types.hasMoreElements();) {
        result[index++] = (String)types.nextElement();
      }
      return result;
    }
  }

  public String getControlUnitTypeVersion(String type) {
    checkArgument(type, NO_CONTROL_UNIT_TYPE_PROVIDED);
    CUProvider cu = (CUProvider)cuProviders.get(type);
    if (cu == null) {
      // An unknown type throws here, whereas findControlUnits and getControlUnit return null for
      // an unknown type.
      throw new IllegalArgumentException("There is no type '" + type + "' exported in the framework!");
    }
    return cu.getTypeVersion();
  }
  
  public String[] findControlUnits(String type, String constructor, Object query) throws Exception {
    checkArgument(type, NO_CONTROL_UNIT_TYPE_PROVIDED);
    ControlUnitFactory cuFactory = (ControlUnitFactory)cuProviders.get(type);
    if (cuFactory == null) {
      return null;
    }
    
    // Only when both constructor and query are null is the full list returned; if either is given,
    // the factory search receives both, one of them possibly null.
    return (constructor == null && query == null) 
      ? cuFactory.listControlUnits() : cuFactory.findControlUnits(constructor, query);
  }

  public ControlUnit getControlUnit(String cuType, final String cuId) {
    checkArgument(cuType, NO_CONTROL_UNIT_TYPE_PROVIDED);
    checkArgument(cuId, NO_CONTROL_UNIT_ID_PROVIDED);
    final ControlUnitFactory provider = (ControlUnitFactory)cuProviders.get(cuType);
    if (provider == null) {
      return null;
    }
        
    // The returned view queries the provider captured now. Its invokeAction instead goes back
    // through the admin's lookup by type, so it uses whatever provider is registered at call time
    // and blocks until the result arrives.
    return new ControlUnit() {
      public Object queryStateVariable(String id) {
        return provider.queryStateVariable(cuId, id);
      }

      public String getType() {
        return cuType;
      }

      public  String getId() {
        return cuId;
      }
    
      public Object invokeAction(String id, Object params) throws Exception {
        return ControlUnitAdminImpl.this.invokeAction(cuType, cuId, id, params);
      }
    };
  }

  public ControlUnitASync getControlUnitASync(String cuType, final String cuId) {
    checkArgument(cuType, NO_CONTROL_UNIT_TYPE_PROVIDED);
    checkArgument(cuId, NO_CONTROL_UNIT_ID_PROVIDED);
    final ControlUnitFactory provider = (ControlUnitFactory)cuProviders.get(cuType);
    if (provider == null) {
      return null;
    }
    // Only the callback form of invokeAction works on this view; the blocking form throws
    // UnsupportedOperationException.
    return new ControlUnitASync() {
      public Object queryStateVariable(String id) {
        return provider.queryStateVariable(cuId, id);
      }

      public String getType() {
        return cuType;
      }

      public  String getId() {
        return cuId;
      }

      public Object invokeAction(String id, Object params) throws Exception {
        throw new UnsupportedOperationException();
      }
    
      public void invokeAction(String id, Object params, ResultCallback callback) throws Exception {
        ControlUnitAdminImpl.this.invokeAction(cuType, cuId, id, params, callback);
      }
    };
  }

  public Object queryStateVariable(String cuType, String cuId, String id) {
    checkArgument(cuId, NO_CONTROL_UNIT_ID_PROVIDED);
    checkArgument(id, NO_STATE_VARIABLE_ID_PROVIDED);
    // A null or unregistered cuType is rejected inside provider(), with an exception, unlike
    // getControlUnit, which returns null.
    return provider(cuType).queryStateVariable(cuId, id);
  }

  /**
   * Invokes an action on a control unit.
   * This method is blocking.
   */
  public Object invokeAction(String id, String cuId, String actionId, Object params) throws Exception {
    // res.result() waits until the provider calls setResult or setError; an interrupt ends the
    // wait with InterruptedException. Here id is the control unit type.
    ResultCallbackImpl res = new ResultCallbackImpl();
    invokeAction(id, cuId, actionId, params, res);
    return res.result();
  }
  
  /**
   * Creates a new control unit.
   * This method is blocking.
   */
  public String createControlUnit(String type, String ctorId, Object params) throws Exception {
    ResultCallbackImpl res = new ResultCallbackImpl();
    createControlUnit(type, ctorId, params, res);
    // The provider's result is cast to String, so a non-String result gives a ClassCastException
    // here.
    return (String) res.result();
  }

  /**
   * Destroys an existing control unit.
   * This method is blocking.
   */
  public void destroyControlUnit(String type, String id) throws Exception {
    ResultCallbackImpl res = new ResultCallbackImpl();
    destroyControlUnit(type, id, res);
    res.result();
  }
  
  public void invokeAction(String id, String cuId, String actionId, Object params, ResultCallback cb) throws Exception {
    checkArgument(cuId, NO_CONTROL_UNIT_ID_PROVIDED);
    checkArgument(actionId, "No action ID provided");
    if (debug.isDebugOn(CAT, 4)) {
        // Array parameters are logged as a list and other values with their class name; for
        // example new Object[]{"a", 1} logs as "([a, 1])", and the String "x" logs as "(x /
        // java.lang.String)".
        debug.debug(CAT, "invokeAction: <" + id + ">.<" + cuId + ">." + actionId 
                    + "("
                    + (params == null 
                       ? null 
                       : (params instanceof Object[]
                          ? String.valueOf(Arrays.asList((Object[])params)) 
                          : String.valueOf(params) + " / " + params.getClass().getName()))
                    + ")");
    }
    provider(id).invokeAction(cuId, actionId, params, cb);
  }
  
  public void createControlUnit(String type, String ctorId, Object params, ResultCallback cb) throws Exception {
    if (debug.isDebugOn(CAT, 4)) {
        debug.debug(CAT, "createControlUnit: <" + type + ">." + ctorId
                    + "("
                    + (params == null 
                       ? null 
                       : (params instanceof Object[]
                          ? String.valueOf(Arrays.asList((Object[])params)) 
                          : String.valueOf(params) + " / " + params.getClass().getName()))
                    + ")");
    }
    // ctorId and params are passed on unchecked; only the type is validated, by provider().
    provider(type).createControlUnit(ctorId, params, cb);
  }
  
  public void destroyControlUnit(String type, String id, ResultCallback cb) throws Exception {
    checkArgument(id, NO_CONTROL_UNIT_ID_PROVIDED);
    if (debug.isDebugOn(CAT, 4)) {
        debug.debug(CAT, "destroyControlUnit: <" + type + ">.<" + id + ">");
    }
    provider(type).destroyControlUnit(id, cb);
  }
  
  /**
   * @return String[] of all or null
   */
  public String [] getSubControlUnitTypes(String parentType)
  {
    checkArgument(parentType, NO_PARENT_CONTROL_UNIT_TYPE_PROVIDED);
    
    // The capacity comes from a size read before the lock and is only a sizing hint. If no
    // provider reports parentType as a parent type, the method returns null rather than an empty
    // array.
    List res = new ArrayList(cuProviders.size());
    synchronized (cuProviders)
    {
      for(Enumeration e = cuProviders.keys(); e.hasMoreElements();)
      {
        String type = (String)e.nextElement();
        CUProvider prov = (CUProvider)cuProviders.get(type);
        if (prov.hasParentOfType(parentType))
          res.add(type);
      }
    }

    return res.size() > 0 ? (String [])(res.toArray(new String[res.size()])) : null;
  }
  
  /**
   * @return String[] of all or null
   */
  public String [] getSubControlUnits(
                     String parentType, String parentId, String subType)
  {
    checkArgument(subType, NO_CHILD_CONTROL_UNIT_TYPE_PROVIDED);
    // parentType and parentId are not checked here and go straight to the provider of subType.
    CUProvider prov = (CUProvider)cuProviders.get(subType);
    return (prov != null) ? prov.getControlUnits(parentType, parentId) : null;
  }

  /**
   * @return String[] of all or null
   */
  public String [] getParentControlUnitTypes(String subType)
  {
    checkArgument(subType, NO_CONTROL_UNIT_TYPE_PROVIDED);
    CUProvider prov = (CUProvider)cuProviders.get(subType);
    return (prov != null) ? prov.getParentTypes() : null;
  }

  /**
   * @return String[] of all or null
   */
  public String [] getParentControlUnits(String subType, String subId,
                                         String parentType)
  {
    checkArgument(subType, NO_CHILD_CONTROL_UNIT_TYPE_PROVIDED);
    checkArgument(subId, NO_CHILD_CONTROL_UNIT_ID_PROVIDED);
    checkArgument(parentType, NO_PARENT_CONTROL_UNIT_TYPE_PROVIDED);
    CUProvider prov = (CUProvider)cuProviders.get(subType);
    return (prov != null) ? prov.getParents(subId, parentType) : null;
  }
  
  public ResultCallback getResultCallback(String id) {
    // Factories are asked in the order the tracker returns them, and the first non-null callback
    // wins. An exception from one factory is logged and the next one is tried. The method returns
    // null when no factory answers or no service is tracked.
    Object[] services = resCallbackFactoryTracker.getServices();
    if (services != null) {
      for (int i = 0; i < services.length;i++) {
        try {
          ResultCallbackFactory f = (ResultCallbackFactory)services[i];
          ResultCallback rc = f.getResultCallback(id);
          if (rc != null) {
            return rc;
          }
        } catch (Exception e) {
          debug.error(CAT, e);
        }
      }
    }
    return null;
  }
    
  
  private static void checkIsValidHierarchyEventType(int type) {
    if (type != 2 && type != 1) {
      throw new IllegalArgumentException("Invalid hierarchy change event type : " + Integer.toString(type));
    }
  }
  
  /**
   * Accepts exactly the values 1, 2, 3 and 4.
   */
  private static void chekIsValidCUEventType(int eventType) {
    if (eventType != 1
        && eventType != 2
        && eventType != 3
        && eventType != 4) {
      throw new IllegalArgumentException(
          "Invalid control unit event type :" + Integer.toString(eventType));
    }
  }
  
  /**
   * A null argument gives a NullPointerException carrying the given message, so callers can tell
   * which argument was missing.
   */
  private static void checkArgument(Object obj, String msg) {
    if (obj == null) {
      throw new NullPointerException(msg);
    }
  }

  private ControlUnitFactoryASync provider(String cuType) {
    checkArgument(cuType, NO_CONTROL_UNIT_TYPE_PROVIDED);
    // Unlike the lookups that return null, an unregistered type here throws
    // IllegalArgumentException, which propagates out of the blocking and callback operations.
    ControlUnitFactoryASync res = (ControlUnitFactoryASync)cuProviders.get(cuType);
    if (res == null) {
        throw new IllegalArgumentException("No factory for control unit type '" + cuType + "' found!");
    }

    return res;
  }
  

  /**
   * One-shot waiter whose state is guarded by its own monitor: either setter marks it finished and
   * wakes the waiting thread. If both setters are called, result() throws whenever an error was
   * stored.
   */
  private static class ResultCallbackImpl implements ResultCallback {

    private boolean  finished;
    private Object    result;
    private Exception error;

    public String getId() {
      return null;
    }
    
    public synchronized void setResult(Object obj) {
      this.result = obj;
      this.finished = true;
      notifyAll();
    }

    public synchronized void setError(Exception ex) {
      error = ex;
      finished = true;
      notifyAll();
    }

    /**
     * The while loop re-checks finished after every wake-up, including spurious ones. An
     * interrupt ends the wait: the InterruptedException is passed on to the caller.
     */
    private synchronized Object result() throws Exception {
      while (!finished) {
        try {
          wait();
        }
        catch (InterruptedException e) {
          throw e;
        }
      }

      if (error == null) {
        return result;
      } 
      else {
        throw error;
      }
    }
  }
  
  //used for initialization
  static Class hierarchyListenerTSClass;
  /**
   * Shared by all instances: each field is filled the first time the constructor needs it and
   * reused afterwards.
   */
  static Class stateVariableListenerTSClass;  
  static Class hierarchyListenerClass;  
  static Class controlUnitListenerTSClass;  
  static Class stateVariableListenerClass;  
  static Class resultCallbackFactoryClass;  
  static Class controlUnitListenerClass;    
}

/*
 * Runs a control-unit management agent inside an OSGi framework. On start it loads its config from
 * a storage, publishes the admin, message handler, result-callback factory and sync-plugin
 * services, and follows four optional services through a service listener. A remote connection
 * comes in through syncState and is dropped in connectionClosed. State changes flow through an
 * event listener and event sender pair that flushPendingStateChanges can drain synchronously.
 * getStateInterface resolves a type's state variable names from metatype data or from the unit
 * itself and caches them, and the inner Poller uses these names to re-read variables on timer
 * ticks driven by the config.
 */
package com.zalnoren.mprm.gateway.impl.cuagent;

import com.zalnoren.mprm.common.ManagementException;
import com.zalnoren.mprm.data.clientcu.spi.EventSerializer;
import com.zalnoren.mprm.gateway.agent.ManagementAgentExtSyncPlugin;
import com.zalnoren.mprm.gateway.impl.cuadmin.ControlUnitAdminImpl;
import com.zalnoren.mprm.gateway.impl.cuagent.match.MatchDict;
import com.zalnoren.mprm.gateway.impl.cuagent.ps.InMemoryStorage;
import com.zalnoren.mprm.gateway.impl.cuagent.ps.PersistentStorage;
import com.zalnoren.mprm.gateway.impl.cuagent.ps.Storage;
import com.zalnoren.mprm.net.message.CloseListener;
import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.message.MessageHandler;
import com.zalnoren.mprm.net.message.Packet;
import com.zalnoren.util.hash.HashObjIntNS;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.mbs.services.cu.ControlUnitAdmin;
import org.mbs.services.cu.async.ControlUnitAdminASync;
import org.mbs.services.cu.async.spi.ResultCallbackFactory;
import org.mbs.services.metatype.AttributeDefinitionEx;
import org.mbs.services.metatype.MetaDataManager;
import org.mbs.services.metatype.MetaDataPlugin;
import org.mbs.services.metatype.MetaTypeProviderExtern;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.SynchronousBundleListener;
import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.ObjectClassDefinition;

/**
 * One instance acts as bundle activator, service and bundle listener, connection close listener
 * and sync plugin, and holds the state shared by all helpers that receive it through their
 * constructors.
 */
public class Agent implements ManagementAgentExtSyncPlugin, Debug,
  BundleActivator, ServiceListener, SynchronousBundleListener, CloseListener {
  
  public static final String MANAGED_TYPES_PROP = "cuagent.types.filter";

  /**
   * An LDAP presence filter: it matches any dictionary that has an mbs.control.type property,
   * whatever its value.
   */
  public static final String DEFAULT_TYPES_FILTER = "(mbs.control.type=*)";

  private volatile BundleContext bc;
  private volatile ThreadPoolManager thPool;
  private volatile Timer timer;
  private volatile MetaDataManager mdManager;
  private volatile EventSerializer eventSerializer;
  private volatile Connection connection;
  private volatile ServiceRegistration cuAdminSReg, syncPluginSReg, resultCallbackFactorySReg;
  /**
   * Maps a type key, either the type alone or the type followed by its version, to the state
   * variable names built by getStateInterface; entries are added there and never removed in this
   * class.
   */
  private final Map staticInterfaceCache = new Hashtable();
  /**
   * Set by bundleChanged when the system bundle starts stopping; start checks it before creating
   * the event listener.
   */
  private volatile boolean isFWStopping;
  private volatile ControlUnitAdminImpl cuAdmin;
  private volatile Storage ps;
  private volatile Config config;
  private volatile Handler handler;
  private volatile EventSender eventSender;
  private volatile EventListener eventListener;
  private volatile ClientCUCommandInterpreter customCommInterpreter;
  /**
   * Base-36 start time plus a dot, so a start at millisecond 1000 gives "rs."; the string also
   * serves as the lock in genCorrelator.
   */
  private final String prefix =
      new StringBuffer()
        .append(Long.toString(System.currentTimeMillis(), 36)).append('.').toString();
  private int counter;

  /**
   * Appends a running counter to the prefix, giving "rs.0", "rs.1" and so on; locking keeps each
   * value unique across threads, and past Integer.MAX_VALUE the counter wraps to negative numbers.
   */
  String genCorrelator() {
    synchronized (prefix) {
      return new StringBuffer().append(prefix).append(counter++).toString();
    }
  }

  private volatile TrafficMonitor trafficMonitor;
  /**
   * Held by flushPendingStateChanges and handed out by getSyncMonitor so other classes can
   * serialize with a flush.
   */
  private final Object syncMonitor = new Object();
  private volatile ServiceRegistration handlerSReg;
  /**
   * Packet created from the sync connection and reused by getPacket for as long as it is set.
   */
  private volatile Packet syncPacket;
  private volatile Log log;

  public void start(BundleContext bc) {
    this.bc = bc;
    log = new Log(bc);
    trafficMonitor = new TrafficMonitor(bc);
    // Storage is chosen once per start: mprm.ccu.storage equal to inMem, ignoring case, gives
    // in-memory storage, and any other or absent value gives persistent storage.
    ps = "inMem".equalsIgnoreCase(System.getProperty("mprm.ccu.storage"))? new InMemoryStorage(this) : new PersistentStorage(this);
    try {
      // A failure reading the stored config is only logged, so start goes on with the fallback
      // below.
      com.zalnoren.mprm.data.clientcu.Config config = ps.getConfig();
      if (config != null) {
        this.config = new Config(config, bc);
      }
      if(isDebugOn("CUAGENT", 3)) {
        info ("CUAGENT", new StringBuffer().append("Sets config: ").append(config).toString());
      }
    }
    catch (Exception e) {
      error("CUAGENT", e);
    }

    if (this.config == null) {
      // The fallback config treats no type as managed until setConfig installs a real one.
      this.config = new Config() {
        public boolean isManagedType(String type) {
          return false;
        }
      };
      if(isDebugOn("CUAGENT", 3)) {
        info ("CUAGENT", new StringBuffer().append("Sets default config: ").append(this.config).toString());
      }
    }

    cuAdmin = createCUAdmin0(bc);
    final Dictionary props = new Hashtable(1, 1f);
    props.put("MetaData", new String[] {"Control-Unit"});
    
    cuAdminSReg =
      bc.registerService(new String[] {
        ControlUnitAdmin.class.getName(),
        ControlUnitAdminASync.class.getName(),
        MetaDataPlugin.class.getName()},
        cuAdmin, props);

    // createHandler0 already registers the handler as a MessageHandler; the same object is then
    // published again as the ResultCallbackFactory.
    handler = createHandler0();


    resultCallbackFactorySReg =
    	bc.registerService(ResultCallbackFactory.class.getName(), handler, null);

    eventSender = new EventSender(this);

    try {
      // The listener is added before the lookups below, so a service registered between the two
      // steps is still caught; the filter is an OR of four objectClass terms.
      bc.addServiceListener(this,
          new StringBuffer().append("(|(objectClass=").
            append(ThreadPoolManager.class.getName()).append(')').
          append('(').append(Constants.OBJECTCLASS).append('=').
            append(Timer.class.getName()).append(')').
          append('(').append(Constants.OBJECTCLASS).append('=').
            append(MetaDataManager.class.getName()).append(')').
          append('(').append(Constants.OBJECTCLASS).append('=').
            append(EventSerializer.class.getName()).append(")").
          append(')').toString());
    }
    catch (InvalidSyntaxException ise) {
      log.error(null, ise);
    }

    // Any of the four services may be absent; its field then stays null until serviceChanged sees
    // it registered.
    ServiceReference serviceRef = bc.getServiceReference(ThreadPoolManager.class.getName());
    if (serviceRef != null) {
      this.thPool = (ThreadPoolManager)bc.getService(serviceRef);
    }

    serviceRef = bc.getServiceReference(Timer.class.getName());
    if (serviceRef != null) {
      this.timer = (Timer)bc.getService(serviceRef);
      // as in serviceChanged, the event sender is attached to a Timer that is already there
      if (EventSender.PERIODIC_FLUSH_ASYNC > 0) {
        this.timer.addNotifyListener(eventSender, 5, 0, 0L, 0);
      }
    }

    serviceRef = bc.getServiceReference(MetaDataManager.class.getName());
    if (serviceRef != null) {
      mdManager = (MetaDataManager)bc.getService(serviceRef);
    }

    serviceRef = bc.getServiceReference(EventSerializer.class.getName());
    if (serviceRef != null) {
      eventSerializer = (EventSerializer)bc.getService(serviceRef);
    }
    customCommInterpreter = new ClientCUCommandInterpreter(this);
    bc.addBundleListener(this);

    // Bundle 0 is the system bundle; if the framework is already stopping, no event listener is
    // made and the field stays null.
    if (!isFWStopping && bc.getBundle(0L).getState() != Bundle.STOPPING) {
      eventListener = createEventListener0();
    } 
    eventSender.flushAsync();
    // Registered last, once every collaborator exists, so a sync request never reaches a partly
    // built agent.
    syncPluginSReg =
        bc.registerService(ManagementAgentExtSyncPlugin.class.getName(), this, null);
    
  }

  /**
   * Protected factory hooks such as this one let a subclass supply its own admin, handler or event
   * listener.
   */
  protected ControlUnitAdminImpl createCUAdmin0(BundleContext bc){
    return new ControlUnitAdminImpl(bc, this);
  }

  /**
   * Registers the handler for messages whose mprm.message.type is mprm.ccu.msg and keeps the
   * registration in handlerSReg so stop can remove it.
   */
  protected Handler createHandler0() {
    Handler handler = new Handler(this);
    Dictionary props =
      new Hashtable();
    props.put ("mprm.message.type", new String[] {"mprm.ccu.msg"});
    handlerSReg =
        bc.registerService(MessageHandler.class.getName(), handler, props);
    return handler;
  }

  protected EventListener createEventListener0() {
    return new EventListener(this);
  }

  /**
   * Tears down roughly in reverse of start: the sync plugin goes first so no new sync begins, and
   * the log closes last so earlier steps can still report errors.
   */
  public void stop(BundleContext bc) {
    if (syncPluginSReg != null) {
      syncPluginSReg.unregister();
      syncPluginSReg = null;
    }
    bc.removeServiceListener(this);
    EventListener eventListener;
    // Swapping the field to null under the instance lock means stop and bundleChanged can race
    // without closing the same listener twice.
    synchronized (this) {
      eventListener = this.eventListener;
      this.eventListener = null;
    }
    if (eventListener != null) {
      eventListener.close();
    }
    eventSender.close();
    if (handlerSReg != null) {
      handlerSReg.unregister();
      handlerSReg = null;
    }
    customCommInterpreter.down();
    if (resultCallbackFactorySReg != null) {
      resultCallbackFactorySReg.unregister();
      resultCallbackFactorySReg = null;
    }
    handler = null;
    if (cuAdminSReg != null) {
      cuAdminSReg.unregister();
      cuAdminSReg = null;
    }
    if (cuAdmin != null) {
      cuAdmin.finish();
      cuAdmin = null;
    }
    config = null;
    trafficMonitor.close();
    trafficMonitor = null;
    ps.stop();
    log.close();
  }

  /**
   * Keeps the current sync packet while its connection is open and otherwise makes a new one from
   * the given connection; the connection field is set before Synchronizer runs, so getConnection
   * and getPacket return it during the sync.
   */
  public void syncState(Connection connection) throws Exception {
    debug("CUAGENT", "Synchronizing state ...");
    synchronized (this) {
      if (syncPacket == null || syncPacket.getConnection() == null || syncPacket.getConnection().isClosed()) {
        syncPacket = connection.createPacket(false);
      }
    }
    this.connection = connection;
    new Synchronizer(this).sync(connection);
    debug("CUAGENT", "State synchronized.");
  }

  /**
   * Under syncMonitor, suspends the event listener, flushes the sender synchronously, then resumes
   * the listener and starts an async flush even when the synchronous flush threw. Without an event
   * listener (the framework is stopping) the sender is flushed all the same.
   */
  public void flushPendingStateChanges() {
    synchronized (syncMonitor) {
      EventListener eventListener = getEventListener();
      if (eventListener != null) eventListener.suspend(true);
      try {
        getEventSender().flush(true);
      }
      finally {
        if (eventListener != null) eventListener.suspend(false);
        getEventSender().flushAsync();
      }
    }
  }

  public void serviceChanged(ServiceEvent event) {
    ServiceReference ref = event.getServiceReference();
    // A service is recognised by its first objectClass name only.
    String serviceName = ((String[])ref.getProperty(Constants.OBJECTCLASS))[0];
    switch (event.getType()) {
      case ServiceEvent.REGISTERED:
        if (ThreadPoolManager.class.getName().equals(serviceName)) {
          thPool = (ThreadPoolManager)bc.getService(ref);
        }
        else if (Timer.class.getName().equals(serviceName)) {
          timer = (Timer)bc.getService(ref);
          // When a Timer arrives and periodic async flushing is on, the event sender is attached
          // to it as a notify listener.
          if (EventSender.PERIODIC_FLUSH_ASYNC > 0) {
            this.timer.addNotifyListener(eventSender, 5, 0, 0L, 0);
          }
        }
        else if (MetaDataManager.class.getName().equals(serviceName)) {
          mdManager = (MetaDataManager)bc.getService(ref);
        }
        else if (EventSerializer.class.getName().equals(serviceName)) {
          eventSerializer = (EventSerializer)bc.getService(ref);
        }
        break;
      // Cleared fields make the service look absent: getMetaDataManager then throws and execute
      // falls back to a new thread.
      case ServiceEvent.UNREGISTERING:
        if (ThreadPoolManager.class.getName().equals(serviceName)) {
          this.thPool = null;
        }
        else if (Timer.class.getName().equals(serviceName)) {
          this.timer = null;
        }
        else if (MetaDataManager.class.getName().equals(serviceName)) {
          this.mdManager = null;
        }
        else if (EventSerializer.class.getName().equals(serviceName)) {
          eventSerializer = null;
        }
    }
  }

  /**
   * As a synchronous listener this runs while the system bundle is in STOPPING, so the event
   * listener is closed before the framework shuts its services down.
   */
  public void bundleChanged(BundleEvent event) {
    if (event.getType() == BundleEvent.STOPPING &&
        event.getBundle().getBundleId() == 0L) {

      isFWStopping = true;
      EventListener eventListener;
      synchronized (this) {
        eventListener = this.eventListener;
        this.eventListener = null;
      }
      if (eventListener != null) {
        eventListener.close();
      }
    }
  }

  /**
   * Drops the connection and has the storage clear its online-only events.
   */
  public void connectionClosed(Connection connection, int reason) {
    debug("CUAGENT", "Connection closed.");
    this.connection = null;
    ps.clearOnlineOnlyEvents();
  }

  /**
   * Uses the thread pool when one is registered; otherwise starts a new thread named by id.
   */
  public void execute(Runnable runnable, String id) {
    ThreadPoolManager thPool = getTP();
    if (thPool != null) {
      thPool.execute(runnable, id);
    }
    else {
      new Thread(runnable, id).start();
    }
  }

  public BundleContext getBC() {
    return bc;
  }

  ThreadPoolManager getTP() {
    return thPool;
  }

  Timer getTimer() {
    return timer;
  }

  Storage getStorage() {
    return ps;
  }

  TrafficMonitor getTrafficMonitor() {
    return trafficMonitor;
  }

  /**
   * Throws instead of returning null, so callers get a ManagementException when the service is
   * missing.
   */
  MetaDataManager getMetaDataManager() throws ManagementException {
    if (mdManager == null) {
      throw new ManagementException("MetaDataManager service is not avaialable.");
    }
    return mdManager;
  }

  ControlUnitAdminASync getCUAdmin() {
    return cuAdmin;
  }

  EventSerializer getEventSerializer() throws ManagementException {
    return eventSerializer;
  }

  Object getSyncMonitor() {
    return syncMonitor;
  }

  /**
   * Installs the new config first, so Pollers built for the old one remove themselves on their
   * next tick. Returns true when the policy differs from the previous config, and also when any
   * step throws.
   */
  boolean setConfig (final Config config, com.zalnoren.mprm.data.clientcu.Config configData) {
    try {
      Config oldConfig = this.config;
      this.config = config;

      final Object[][] pollPeriods = this.config.getPollPeriods();
      Poller poller;
      if (pollPeriods != null && pollPeriods.length != 0) {
        // The Poller captures the config just installed, which is how it later tells whether it is
        // stale.
        poller = new Poller();
      }
      else {
        poller = null;
      }

      ps.setConfig(configData);

      // If ps.setConfig throws, this registration is skipped and the method returns true. Row i is
      // registered under timer index i with element 2 of the row, an Integer, as an argument, so
      // two rows give listeners 0 and 1 on one Poller.
      if (poller != null) {
        for (int i = 0; i < pollPeriods.length; i++) {
          timer.addNotifyListener(poller, 5, 1, ((Integer)pollPeriods[i][2]).intValue(), i);
        }
      }

      return !this.config.isPolicyEqual(oldConfig);
    }
    catch (Exception e) {
      error("CUAGENT", e);
    }
    return true;
  }

  Config getConfig() {
    return config;
  }

  Handler getHandler() {
    return handler;
  }

  EventListener getEventListener() {
    return eventListener;
  }

  EventSender getEventSender() {
    return eventSender;
  }

  /**
   * Prefers the sync packet; without one it makes a fresh packet on the current connection on each
   * call, and returns null when there is no connection or creation fails.
   */
  Packet getPacket() {
    Packet packet = syncPacket;
    if (packet == null) {
      Connection connection = this.connection;
      if (connection != null) {
        try {
          packet = connection.createPacket(false);
        }
        catch (IOException e) {
          error("CUAGENT", e);
        }
      }
    }
    return packet;
  }

  Connection getConnection() {
    return connection;
  }

  boolean isFWStopping() {
    return isFWStopping;
  }

  /**
   * Builds the state variable names of a control unit type. An unknown type is rethrown unless
   * superType is true, in which case the version stays null.
   */
  String [] getStateInterface(String cuType, String cuId, boolean superType) throws Exception {
    String[] result = null;
    String cuVersion = null;
    try {
      cuVersion = getCUAdmin().getControlUnitTypeVersion(cuType);
    }
    catch (IllegalArgumentException e) {
      if (!superType) {
        throw e;
      }
    }
    // Cache key example: type "lamp" with version "1.0" gives "lamp1.0", and a null version gives
    // "lampnull"; with STATIC_MTP_VERSIONS the key is just "lamp".
    String typeVersion = Synchronizer.STATIC_MTP_VERSIONS ? cuType : new StringBuffer().append(cuType).append(cuVersion).toString();
    if (staticInterfaceCache != null) {
      result = (String[])staticInterfaceCache.get(typeVersion);
    }
    if (result != null) {
      return result;
    }

    MetaTypeProviderExtern mtp;
    try {
      mtp = getMetaDataManager().getMetaTypeProvider(cuType, false);
    }
    catch (Exception e) {
      error("CUAGENT", new StringBuffer().append("Failed to get MTP for: ").append(cuType).toString(), e);
      throw e;
    }

    // Unless versions are ignored, the metatype is dropped when its version differs from the
    // unit's; with no unit version it is dropped only for a non-super lookup whose provider
    // reports a version.
    if(!Synchronizer.IGNORE_MTP_VERSIONS && mtp != null){
      if(cuVersion == null) {
        if(!superType && getMetaDataManager().getMetaTypeProviderVersion(cuType) != null) {
          mtp = null;
        }
      }
      else if(!cuVersion.equals(getMetaDataManager().getMetaTypeProviderVersion(cuType))) {
        mtp = null;
      }
    }

    // Without a usable metatype the unit is asked for its list_sv variable; any failure there is
    // logged and ends in the "No metatype" exception.
    if(mtp == null) {
      try {
        result =  (String[])getCUAdmin().queryStateVariable(cuType, cuId, "mbs.control.var.list_sv");
      }
      catch (Throwable ex) {
        error("CUAGENT", "Can't get state variable: mbs.control.var.list_sv", ex);
      }
      if(result == null) {
        throw new Exception(new StringBuffer().append("No metatype provided for control units of type: ")
        .append(cuType).append(" version: ").append(cuVersion).toString());
      }
    }
    else {
      // cuId is null on the recursive lookups made for super types.
      ObjectClassDefinition ocd = mtp.getObjectClassDefinition(cuType, cuId);
      AttributeDefinition [] attDefs = ocd.getAttributeDefinitions(ObjectClassDefinition.ALL);
      List defIds = new ArrayList(attDefs.length);
      for (int i = 0; i < attDefs.length; i++) {
        String id = attDefs[i].getID();
        // The parent-type attribute is skipped. The "super" attribute's default values name super
        // types, whose names are merged in recursively with duplicates dropped. For example,
        // attributes a, super=[X], b, where X has [p, q], give [a, q, p, b], because each super
        // list is walked from its end.
        if("mbs.control.parent.type".equals(id)) {
          continue;
        }
        else if ("super".equals(id)) {
          String[] supers = ((AttributeDefinitionEx)attDefs[i]).getDefaultValue();
          if (supers != null) {
            for (int j = supers.length; j-- > 0;) {
              String[] superInterface = getStateInterface(supers[j], null, true);
              if (superInterface != null) {
                for (int k = superInterface.length; k-- > 0;) {
                  if (!defIds.contains(superInterface[k])) {
                    defIds.add(superInterface[k]);
                  }
                }
              }
            }
          }
        }
        else if(!defIds.contains(id)) {
          defIds.add(id);
        }
      }
      result = (String[])defIds.toArray (new String [defIds.size()]);
    }

    // The result is also cached when it came from list_sv, so the first unit's list serves every
    // later unit of the same type key.
    staticInterfaceCache.put(typeVersion, result);

    return result;
  }

  /**
   * True when the OSGi log has debug on at this level or higher, or when the MPRM debug log is
   * enabled for the category.
   */
  public boolean isDebugOn (String cat, int level) {
    return
      (log.getDebug() && log.getLogLevel() >= level) || 
      ((!DISABLE_MPRM_DEBUG) && com.zalnoren.mprm.debug.Log.isDebugOn(cat, level));
  }
  
  public void debug(String cat, String s) {
    debug(cat, s, null);
  }
  
  /**
   * Levels used here are 1 error, 2 warning, 3 info and 4 debug. A message reaches the OSGi log
   * only when its debug flag is on at that level, and always reaches dumpSTD. When s is null the
   * throwable's text is used, so s and t must not both be null.
   */
  public void debug(String cat, String s, Throwable t) {
    if (log.getDebug() && log.getLogLevel() >= 4) {
      log.debug(new StringBuffer().append("[").append(cat).append("]: ").append(s != null? s : t.toString()).toString(), t);
    }
    dumpSTD(cat, 4, s, t);
  }

  public void info(String cat, String s) {
    if (log.getDebug() && log.getLogLevel() >= 3) {
      log.info(new StringBuffer().append("[").append(cat).append("]: ").append(s).toString());
    }
    dumpSTD(cat, 3, s, null);
  }
  
  public void warn(String cat, String s) {
    warn(cat, s, null);
  }
  
  public void warn(String cat, String s, Throwable t) {
    if (log.getDebug() && log.getLogLevel() >= 2) {
      log.warning(new StringBuffer().append("[").append(cat).append("]: ").append(s != null? s : t.toString()).toString(), t);
    }
    dumpSTD(cat, 2, s, t);
  }
  
  public void error(String cat, String s) {
    error(cat, s, null);
  }
  
  public void error(String cat, Throwable t) {
    error(cat, null, t);
  }
  
  public void error(String cat, String s, Throwable t) {
    if (log.getDebug() && log.getLogLevel() >= 1) {
      log.error(new StringBuffer().append("[").append(cat).append("]: ").append(s != null? s : t.toString()).toString(), t);
    }
    dumpSTD(cat, 1, s, t);
  }

  /**
   * Level 2 goes to warning, levels 3 and 4 to debug, and anything else, including 1, to error;
   * the overload is picked by which of s and t is null.
   */
  public void dumpSTD(String cat, int level, String s, Throwable t) {
    if (DISABLE_MPRM_DEBUG) {
      return;
    }
    switch (level) {
      case 2:
        if (t == null) {
          com.zalnoren.mprm.debug.Log.warning(cat, s);
        }
        else if (s == null) {
          com.zalnoren.mprm.debug.Log.warning(cat, t);
        }
        else {
          com.zalnoren.mprm.debug.Log.warning(cat, s, t);
        }
        break;
      case 3:
      case 4:
        if (t == null) {
          com.zalnoren.mprm.debug.Log.debug(cat, s);
        }
        else if (s == null) {
          com.zalnoren.mprm.debug.Log.debug(cat, t);
        }
        else {
          com.zalnoren.mprm.debug.Log.debug(cat, s, t);
        }
        break;
      default:
        if (t == null) {
          com.zalnoren.mprm.debug.Log.error(cat, s);
        }
        else if (s == null) {
          com.zalnoren.mprm.debug.Log.error(cat, t);
        }
        else {
          com.zalnoren.mprm.debug.Log.error(cat, s, t);
        }
    }
  }
  private static final String CAT_POOLER = "CUAGENT.POOLER";

  /**
   * Timer callback tied to one config, where index selects a poll period row. Each row holds a
   * type filter at 0, a variable filter at 1 and a period at 2, and a null filter matches
   * everything.
   */
  private class Poller implements TimerListener {
    private final Config config;
    Poller () {
      this.config = Agent.this.config;
    }
    public void timer(int index) {
      // Once a newer config is installed, the poller removes itself for this index instead of
      // polling.
      if (config == Agent.this.config) {
        final Object[] pollPeriod = config.getPollPeriods()[index];
        String[] cuTypes = Agent.this.cuAdmin.getControlUnitTypes();
        if (cuTypes != null) {
          typesLoop:
          for (int i = 0; i < cuTypes.length; i++) {
            MatchDict matchDict = new MatchDict(cuTypes[i], null, null, null);
            if (pollPeriod[0] == null || ((Filter)pollPeriod[0]).match(matchDict)) {

              // a type already covered by an earlier poll period is polled there
              for (int j = 0; j < index; j++) {
                // Example: with rows [null filter, lamp filter], at index 1 a "lamp" type already
                // matched row 0's null filter, so it is skipped here.
                Filter earlierFilter = (Filter)config.getPollPeriods()[j][0];
                if (earlierFilter == null || earlierFilter.match(matchDict)) {
                  continue typesLoop;
                }
              }
              try {
                String[] cuIds = Agent.this.cuAdmin.findControlUnits(cuTypes[i], null, null);
                if (cuIds == null) {
                  // A type with no units moves on to the next type.
                  continue;
                }
                for (int cuIdx = 0; cuIdx < cuIds.length; cuIdx++) {

                  String[] stateInterface = Agent.this.getStateInterface(cuTypes[i], cuIds[cuIdx], false);
                  if (stateInterface == null) {
                    continue;
                  }
                  for (int k = 0; k < stateInterface.length; k++) {
                    if (pollPeriod[1] == null || ((Filter)pollPeriod[1]).match(new MatchDict(cuTypes[i], null, stateInterface[k], null))) {
                      try {
                        Object newValue = Agent.this.cuAdmin.getControlUnit(cuTypes[i], cuIds[cuIdx]).queryStateVariable(stateInterface[k]);

                        // A stored checksum equal to the new value's suppresses the event. A
                        // variable missing from stored state, or a unit with no stored state, is
                        // always reported.
                        HashObjIntNS oldState = Agent.this.ps.getCUState(cuTypes[i], cuIds[cuIdx]);
                        if (oldState != null) {
                          if (oldState.containsKey(stateInterface[k])) {
                            int oldValueCheckSum = oldState.get(stateInterface[k]);
                            if (EventSender.checkSum(newValue) == oldValueCheckSum) {
                              debug(CAT_POOLER, "   same check sums");
                              continue;
                            }
                            if (isDebugOn(CAT_POOLER, 4)) {
                              debug(CAT_POOLER, new StringBuffer().append("   old state has different check sum for: ").append(stateInterface[k]).append(": ").append(oldValueCheckSum).append(" (current is ").append(EventSender.checkSum(newValue)).append(")").toString());
                            }
                          }
                        }
                        else if(isDebugOn(CAT_POOLER, 4)) {
                          debug(CAT_POOLER, new StringBuffer().append("   old state does not contain ").append(stateInterface[k]).toString());
                        }

                        debug(CAT_POOLER, "   put state var changed event");
                        // A polled change goes through the same event listener path as other state
                        // changes.
                        Agent.this.getEventListener().stateVariableChanged(cuTypes[i], cuIds[cuIdx], stateInterface[k], newValue, false);
                      }
                      catch (Exception e) {
                        // Failures are caught per variable here and per type by the outer catch,
                        // so one bad unit doesn't stop the rest of the poll.
                        error("CUAGENT", e);
                      }
                    }
                  }
                }
              }
              catch (Exception e) {
                error("CUAGENT", e);
              }
            }
          }
        }
      }
      else {
        Agent.this.timer.removeListener(this, index);
      }
    }
  }
}

/*
 * Drives the CU admin of the agent bundle through its ControlUnitAdminASync service and the
 * service registry, the way another bundle would. Each test registers Unit objects as
 * ManagedControlUnit services carrying mbs.control.* properties, then checks queries, the
 * hierarchy, actions, listener delivery or event refusal. The gateway, its context and the admin
 * are set up once in start and shared by every test. Each test unregisters its units in finally,
 * so a failing test leaves no unit behind for the next.
 */
package com.zalnoren.mprm.gateway.impl.cuadmin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mbs.services.cu.HierarchyListener;
import org.mbs.services.cu.StateVariableListener;
import org.mbs.services.cu.StateVariableListenerTS;
import org.mbs.services.cu.async.ControlUnitAdminASync;
import org.mbs.services.cu.async.ResultCallback;
import org.mbs.services.cu.spi.CUAdminCallback;
import org.mbs.services.cu.spi.ManagedControlUnit;
import org.mbs.services.metatype.MetaDataPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

import standin.Gateway;

/** The CU admin of the started agent bundle, used through its services as other bundles do. */
public class ControlUnitAdminTest {
  private static Gateway gateway;
  private static BundleContext bc;
  private static ControlUnitAdminASync admin;

  @BeforeClass
  public static void start() throws Exception {
    gateway = new Gateway().listen();
    bc = gateway.start();
    // Looked up once; every test calls this same service object.
    admin = bc.getService(bc.getServiceReference(ControlUnitAdminASync.class));
  }

  @AfterClass
  public static void stop() throws Exception {
    gateway.close();
  }

  /** A managed unit of the given type, id and parent whose admin callback is handed back. */
  static class Unit implements ManagedControlUnit {
    final String type, id;
    /**
     * Volatile because the admin sets it through setControlUnitCallback while the test thread
     * reads it to report events.
     */
    volatile CUAdminCallback callback;

    Unit(String type, String id) {
      this.type = type;
      this.id = id;
    }

    public String getType() {
      return type;
    }

    public String getId() {
      return id;
    }

    public Object queryStateVariable(String varId) {
      // Gives a value the tests can predict, for example speed on p1 gives speed@p1.
      return varId + "@" + id;
    }

    public Object invokeAction(String actionId, Object args) {
      if (actionId.equals("fail")) {
        // Lets a test reach the error path: fail with args x throws with the message failed x.
        throw new IllegalStateException("failed " + args);
      }
      // For example start with 5 returns start(5).
      return actionId + "(" + args + ")";
    }

    public void setControlUnitCallback(CUAdminCallback callback) {
      this.callback = callback;
    }

    ServiceRegistration<?> register(String parentType, String parentId) {
      // Registered under the ManagedControlUnit name, which is how the admin finds the unit.
      return bc.registerService(ManagedControlUnit.class.getName(), this, properties(parentType, parentId));
    }

    Hashtable<String, Object> properties(String parentType, String parentId) {
      Hashtable<String, Object> props = new Hashtable<>();
      props.put("mbs.control.type", type);
      props.put("mbs.control.id", id);
      props.put("mbs.control.version", "2.0");
      // The parent id must be non-null whenever a parent type is given, since Hashtable.put throws
      // on a null value.
      if (parentType != null) {
        props.put("mbs.control.parent.type", parentType);
        props.put("mbs.control.parent.id", parentId);
      }
      return props;
    }
  }

  @Test
  public void queriesTypesUnitsAndHierarchy() throws Exception {
    Unit pump = new Unit("pump", "p1");
    ServiceRegistration<?> reg = pump.register("tank", "t1");
    try {
      // The lamp type is expected to be present although this test registers no lamp.
      assertTrue(Arrays.asList(admin.getControlUnitTypes()).containsAll(Arrays.asList("pump", "lamp")));
      assertEquals("2.0", admin.getControlUnitTypeVersion("pump"));
      assertArrayEquals(new String[] {"p1"}, admin.findControlUnits("pump", null, null));
      assertEquals("p1", admin.getControlUnit("pump", "p1").getId());
      assertEquals("pump", admin.getControlUnitASync("pump", "p1").getType());
      assertEquals("speed@p1", admin.queryStateVariable("pump", "p1", "speed"));
      // The parent and sub relations all come from the tank and t1 parent properties given at
      // registration.
      assertArrayEquals(new String[] {"tank"}, admin.getParentControlUnitTypes("pump"));
      assertArrayEquals(new String[] {"t1"}, admin.getParentControlUnits("pump", "p1", "tank"));
      assertArrayEquals(new String[] {"pump"}, admin.getSubControlUnitTypes("tank"));
      assertArrayEquals(new String[] {"p1"}, admin.getSubControlUnits("tank", "t1", "pump"));
    } finally {
      reg.unregister();
    }
    assertFalse("a provider goes with its last unit", Arrays.asList(admin.getControlUnitTypes()).contains("pump"));
  }

  @Test
  public void aChangedParentPropertyIsAHierarchyEvent() throws Exception {
    List<String> events = Collections.synchronizedList(new ArrayList<>());
    // Each event is recorded as event code, unit id and parent id, such as 1 p3 t1.
    ServiceRegistration<?> listener = bc.registerService(HierarchyListener.class.getName(),
        (HierarchyListener) (event, type, id, parentType, parentId) -> events.add(event + " " + id + " " + parentId), null);
    Unit pump = new Unit("pump", "p3");
    ServiceRegistration<?> reg = pump.register("tank", "t1");
    try {
      // Moves the parent from t1 to t2 on the live registration, without unregistering the unit.
      reg.setProperties(pump.properties("tank", "t2"));
      // The listener carries no sync property, so its events arrive later on another thread and
      // must be polled for.
      Gateway.await(() -> events.size() == 2, "two hierarchy events");
      // Registration gives event 1 with parent t1 and the property change gives event 2 with t2;
      // the assertion expects exactly these two, in this order.
      assertEquals(Arrays.asList("1 p3 t1", "2 p3 t2"), events);
      assertArrayEquals(new String[] {"t2"}, admin.getParentControlUnits("pump", "p3", "tank"));
    } finally {
      reg.unregister();
      listener.unregister();
    }
  }

  @Test
  public void unknownTypeIsRefused() throws Exception {
    try {
      admin.invokeAction("nosuch", "x", "on", null);
      fail();
    } catch (IllegalArgumentException e) {
      // The refusal names the unknown type in its message.
      assertTrue(e.getMessage().contains("nosuch"));
    }
  }

  @Test
  public void actionsBlockingAndWithCallback() throws Exception {
    Unit pump = new Unit("pump", "p2");
    ServiceRegistration<?> reg = pump.register(null, null);
    try {
      assertEquals("start(5)", admin.invokeAction("pump", "p2", "start", 5));
      CompletableFuture<Object> result = new CompletableFuture<>();
      // With a callback, the provider's exception reaches setError; get then wraps it in an
      // ExecutionException whose cause carries failed x.
      admin.invokeAction("pump", "p2", "fail", "x", callback(result));
      try {
        result.get(5, TimeUnit.SECONDS);
        fail();
      } catch (java.util.concurrent.ExecutionException e) {
        assertEquals("failed x", e.getCause().getMessage());
      }
      try {
        admin.createControlUnit("pump", "new", null);
        fail("managed units are not created");
      } catch (Exception e) {
        // the provider's error is passed on
      }
    } finally {
      reg.unregister();
    }
    // The test goes on with the id that is returned, not with the requested new.
    String id = admin.createControlUnit("lamp", "new", "t9");
    assertTrue(Arrays.asList(admin.findControlUnits("lamp", null, null)).contains(id));
    CompletableFuture<Object> destroyed = new CompletableFuture<>();
    admin.destroyControlUnit("lamp", id, callback(destroyed));
    // Waits for the callback, so the check below runs after the destroy has finished.
    destroyed.get(5, TimeUnit.SECONDS);
    assertFalse(Arrays.asList(admin.findControlUnits("lamp", null, null)).contains(id));
  }

  /**
   * Adapts ResultCallback to a future: a result completes it and an error completes it
   * exceptionally.
   */
  static ResultCallback callback(CompletableFuture<Object> future) {
    return new ResultCallback() {
      public String getId() {
        return "test";
      }

      public void setResult(Object result) {
        future.complete(result);
      }

      public void setError(Exception error) {
        future.completeExceptionally(error);
      }
    };
  }

  @Test
  public void eventsReachSyncListenersAtOnceAndAsyncListenersInOrder() throws Exception {
    List<Object> async = Collections.synchronizedList(new ArrayList<>());
    List<Object> sync = new ArrayList<>();
    Hashtable<String, Object> props = new Hashtable<>();
    // Only events of valve units pass this filter.
    props.put("mbs.control.event.filter", "(mbs.control.type=valve)");
    ServiceRegistration<?> asyncReg = bc.registerService(StateVariableListener.class.getName(),
        (StateVariableListener) (type, id, var, value) -> async.add(value), props);
    // The same dictionary now also carries the filter plus sync=true, which the sync listener gets
    // here and the async one gets later through setProperties.
    props.put("mbs.control.event.sync", "true");
    ServiceRegistration<?> syncReg = bc.registerService(StateVariableListenerTS.class.getName(),
        (StateVariableListenerTS) (type, id, var, value, ts) -> sync.add(value), props);
    Unit valve = new Unit("valve", "v1");
    ServiceRegistration<?> reg = valve.register(null, null);
    try {
      for (int i = 0; i < 50; i++) {
        valve.callback.stateVariableChanged("valve", "v1", "open", i);
        // A sync listener runs before stateVariableChanged returns, so the count grows at once; a
        // plain ArrayList is enough because only this thread adds to it.
        assertEquals(i + 1, sync.size());
      }
      // Async delivery is polled for; the loop below then checks that the values 0 to 49 arrived
      // in the order they were reported.
      Gateway.await(() -> async.size() == 50, "50 async events");
      for (int i = 0; i < 50; i++) {
        assertEquals(i, async.get(i));
      }
      valve.callback.stateVariableChanged("other", "o1", "open", 1);
      // The sleep gives a wrongly delivered event time to arrive before its absence is checked.
      Thread.sleep(200);
      assertEquals("the filter keeps other types out", 50, async.size());
      // Turns the async listener into a sync one by giving it the sync property.
      asyncReg.setProperties(props);
      valve.callback.stateVariableChanged("valve", "v1", "open", 50);
      Thread.sleep(200);
      // The event with value 50 is counted once, not once on the async path and again on the sync
      // path.
      assertEquals("a listener turned sync is in one list only", 51, async.size());
    } finally {
      reg.unregister();
      asyncReg.unregister();
      syncReg.unregister();
    }
  }

  @Test
  public void resultCallbackFactoryAndMetaDataPlugin() throws Exception {
    assertEquals("r.1", admin.getResultCallback("r.1").getId());
    assertFalse(bc.getService(bc.getServiceReference(MetaDataPlugin.class)).processed("pid"));
  }

  @Test
  public void badEventsAreRefused() {
    Unit valve = new Unit("valve", "v2");
    ServiceRegistration<?> reg = valve.register(null, null);
    try {
      // The refusal is thrown back to the provider calling the callback.
      valve.callback.controlUnitEvent(9, "valve", "v2");
      fail();
    } catch (IllegalArgumentException e) {
      // event types are 1 to 4
    } finally {
      reg.unregister();
    }
    // After unregistering, the admin no longer knows v2 and returns null.
    assertNull(admin.getControlUnit("valve", "v2"));
  }
}

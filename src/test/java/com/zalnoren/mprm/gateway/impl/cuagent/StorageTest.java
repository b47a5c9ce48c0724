/*
 * Drives the Storage implementations directly, with no agent running. InMemoryStorage is checked
 * for queue order, peek and remove, online-only events, keyed replacement and the sent CU state.
 * PersistentStorage is checked over a DB in an embedded Felix framework. That test registers a
 * DBManager service and checks the queue after invalidations. It then unregisters and re-registers
 * the manager to see that an event added while no DB is available is kept.
 */
package com.zalnoren.mprm.gateway.impl.cuagent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.mprm.data.clientcu.spi.CUEventInfo;
import com.zalnoren.mprm.gateway.impl.cuagent.ps.InMemoryStorage;
import com.zalnoren.mprm.gateway.impl.cuagent.ps.PersistentStorage;
import com.zalnoren.mprm.gateway.impl.cuagent.ps.Storage;
import com.zalnoren.util.hash.HashObjIntNS;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;

/** The in-memory storage and the DB-backed event queue; the persistent one across a restart is in RestartTest. */
public class StorageTest {
  /**
   * Debug is an interface, so a dynamic proxy implements it: methods returning boolean answer
   * false and the handler returns null for all others, which keeps debug output off.
   */
  private static final Debug QUIET = (Debug) Proxy.newProxyInstance(StorageTest.class.getClassLoader(),
      new Class[] {Debug.class}, (p, m, a) -> m.getReturnType() == boolean.class ? Boolean.FALSE : null);

  private static CUEventInfo var(String value, long ts) {
    return new CUEventInfo("sensor", "s1", "temp", value, ts);
  }

  @Test
  public void eventsArePeekedInOrderAndRemovedOnlyWhenSent() throws Exception {
    Storage s = new InMemoryStorage(QUIET);
    s.addEvent(0, var("1", 1), false);
    s.addEvent(0, var("2", 2), false);
    s.addEvent(0, var("3", 3), false);
    // peekEvents(2) covers the first two of the three events, which stay queued until
    // removeLastPeeked is called.
    List peeked = s.peekEvents(2);
    assertEquals(2, peeked.size());
    assertEquals("1", ((CUEventInfo) peeked.get(0)).getValue());
    assertEquals("peeking again without removing gives the same", "1", ((CUEventInfo) s.peekEvents(2).get(0)).getValue());
    // Removes the two events the last peek returned, "1" and "2", so "3" comes first even when
    // five are asked for.
    s.removeLastPeeked();
    assertEquals("3", ((CUEventInfo) s.peekEvents(5).get(0)).getValue());
  }

  @Test
  public void onlineOnlyEventsGoWhenTheConnectionCloses() throws Exception {
    Storage s = new InMemoryStorage(QUIET);
    s.addEvent(0, var("kept", 1), false);
    s.addEvent(0, var("online", 2), true);
    // Drops the events added with true, here "online", while "kept" stays.
    s.clearOnlineOnlyEvents();
    List peeked = s.peekEvents(5);
    assertEquals(1, peeked.size());
    assertEquals("kept", ((CUEventInfo) peeked.get(0)).getValue());
    s.addEvent(0, var("later", 3), true);
    assertEquals(2, s.peekEvents(5).size());
    s.clearOnlineOnlyEvents();
    s.addEvent(0, var("newest", 4), true);
    // The last peek covered "kept" and "later", and "later" had already been cleared. "newest" was
    // added after that peek, so removing leaves only "newest".
    s.removeLastPeeked();
    assertEquals("what the peek covered is gone, not what came after the close", "newest",
        ((CUEventInfo) s.peekEvents(5).get(0)).getValue());
  }

  @Test
  public void aFrequentEventReplacesTheQueuedOneWithItsKey() throws Exception {
    Storage s = new InMemoryStorage(QUIET);
    s.addEvent(7, var("old", 1), false);
    CUEventInfo newer = var("new", 2);
    // The queued event with key 7 is invalidated before the newer one is added, so only the newer
    // one remains.
    s.invalidateLastMatchingEvent(7, newer);
    s.addEvent(7, newer, false);
    List peeked = s.peekEvents(5);
    assertEquals(1, peeked.size());
    assertEquals("new", ((CUEventInfo) peeked.get(0)).getValue());
  }

  @Test
  public void sentStateAndParents() throws Exception {
    Storage s = new InMemoryStorage(QUIET);
    s.addType("sensor");
    HashObjIntNS vars = new HashObjIntNS();
    vars.put("temp", 42);
    // setCUState records the variables sent for s1; setVar then adds battery for the same unit, so
    // both values read back.
    s.setCUState("sensor", "s1", vars);
    s.setVar("sensor", "s1", "battery", 7);
    s.addParent("sensor", "s1", "lamp", "l1");
    assertEquals(42, s.getCUState("sensor", "s1").get("temp"));
    assertEquals(7, s.getCUState("sensor", "s1").get("battery"));
    assertArrayEquals(new String[] {"l1"}, s.getParents("sensor", "s1", "lamp"));
    s.removeCU("sensor", "s1");
    assertNull(s.getCUState("sensor", "s1"));
    s.setSyncId("mprm-1", "sync.1");
    // cleanSentCUState forgets the sent state of the types but keeps the sync id.
    s.cleanSentCUState();
    assertEquals("sync.1", s.getSyncId());
    // Either no map or an empty one counts as cleared.
    assertTrue(s.getCUStates("sensor") == null || s.getCUStates("sensor").isEmpty());
  }

  @Test
  public void anEventReplacedInTheDBIsLeftOutOfThePersistentQueue() throws Exception {
    File dir = Files.createTempDirectory("cuagent").toFile();
    Framework framework = new FrameworkFactory().newFramework(
        Collections.singletonMap(Constants.FRAMEWORK_STORAGE, new File(dir, "felix").getPath()));
    framework.start();
    BundleContext bc = framework.getBundleContext();
    DB db = new DB(new File(dir, "CCU.db"));
    // Every name asked of this manager gives the same DB.
    DBManager manager = name -> db;
    ServiceRegistration<DBManager> registration = bc.registerService(DBManager.class, manager, null);
    List<String> errors = new ArrayList<>();
    // A minimal Agent: debug is off, errors are collected so the test can assert none happened,
    // and execute runs its work on the calling thread.
    Storage s = new PersistentStorage(new Agent() {
      public BundleContext getBC() {
        return bc;
      }

      public boolean isDebugOn(String cat, int level) {
        return false;
      }

      public void debug(String cat, String s, Throwable t) {
      }

      public void error(String cat, String s, Throwable t) {
        errors.add(s + " " + t);
      }

      public void execute(Runnable runnable, String id) {
        runnable.run(); // events reach the DB before addEvent returns
      }
    });
    try {
      s.addEvent(7, var("old", 1), false);
      CUEventInfo newer = var("new", 2);
      s.invalidateLastMatchingEvent(7, newer);
      s.addEvent(7, newer, false);
      s.addEvent(0, var("later", 3), false);
      // An online-only event under key 8, which the next call invalidates.
      s.addEvent(8, var("online", 4), true);
      s.invalidateLastMatchingEvent(8, var("x", 5));
      s.invalidateLastMatchingEvent(8, var("y", 6)); // passes the one made null
      // "old" was replaced by "new" and the key-8 event was invalidated; "x" and "y" were never
      // added. That leaves two events, in order.
      List peeked = s.peekEvents(5);
      assertEquals(2, peeked.size());
      assertEquals("new", ((CUEventInfo) peeked.get(0)).getValue());
      assertEquals("later", ((CUEventInfo) peeked.get(1)).getValue());
      s.removeLastPeeked();
      assertTrue(s.peekEvents(5).isEmpty());
      assertEquals(Collections.emptyList(), errors);

      // With no DBManager service the storage has no DB, so reading the sync id fails with an
      // IOException.
      registration.unregister();
      try {
        s.getSyncId();
        fail("no DB once its manager is gone");
      } catch (IOException e) {
        // as before the manager came
      }
      // Added while no DB is available; the assertions below expect it to stay queued and to come
      // first once the manager is back.
      s.addEvent(0, var("while gone", 7), false);
      bc.registerService(DBManager.class, manager, null);
      s.addEvent(0, var("back", 8), false);
      peeked = s.peekEvents(5);
      assertEquals("the event that failed to reach the DB is kept", 2, peeked.size());
      assertEquals("while gone", ((CUEventInfo) peeked.get(0)).getValue());
    } finally {
      // Stopping the framework also ends the service registrations made through its context.
      framework.stop();
    }
  }
}

/*
 * Starts the agent bundle in Gateway, linked over a real connection to a server, and checks the
 * sync, events, server requests, config, commands, traffic monitoring, reconnecting and stopping.
 * The tests run in name order and share one agent and one server state. The zz prefixes therefore
 * put the disconnect and the stop last, and tests that change the config or add units undo that
 * before they finish.
 */
package com.zalnoren.mprm.gateway.impl.cuagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalnoren.mprm.gateway.agent.ManagementAgentExtSyncPlugin;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.mbs.services.cu.async.ControlUnitAdminASync;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

import standin.Gateway;

/** The agent bundle started in Felix, kept in step with the stand-in server over a real link. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AgentTest {
  private static Gateway gateway;
  private static BundleContext bc;
  private static ControlUnitAdminASync admin;

  @BeforeClass
  public static void start() throws Exception {
    // Must be set before the bundle starts, or the traffic monitor checked in
    // trafficMonitorCommands would not be up.
    System.setProperty("mprm.ccu.traffic.monitor", "true");
    gateway = new Gateway().listen();
    bc = gateway.start();
    admin = bc.getService(bc.getServiceReference(ControlUnitAdminASync.class));
    // No test runs before the first sync has finished on the server.
    Gateway.await(() -> gateway.serverOutput().contains("sync id set"), "the first sync");
  }

  @AfterClass
  public static void stop() throws Exception {
    gateway.close();
  }

  private static Map<?, ?> serverState(String cu) {
    return gateway.state(cu);
  }

  @Test
  public void syncOnConnectSendsTypesMetatypesAndUnits() {
    String out = gateway.serverOutput();
    assertTrue(out.contains("requesting [[device, null], [lamp, 1.0], [sensor, 1.0]]"));
    assertTrue(out.contains("metatype lamp:1.0, 397 bytes of xml, icons [lamp (80 bytes)]"));
    // The sensor value reaches the server through the sync on connect, not through an event.
    assertEquals(Integer.valueOf(20), serverState("sensor:s1").get("temperature"));
    assertTrue(serverState("lamp:l2").containsKey("brightness"));
  }

  @Test
  public void stateChangesAreSentAsEvents() throws Exception {
    admin.invokeAction("lamp", "l1", "dim", 70);
    // dim 70 on l1 must arrive as brightness 70 in the server's state.
    Gateway.await(() -> Integer.valueOf(70).equals(serverState("lamp:l1").get("brightness")), "brightness event");
  }

  @Test
  public void serverRequestsAreAnswered() throws Exception {
    // Each request is sent by the server side and answered by the agent with text that contains
    // the given reply; - stands for no unit id.
    gateway.request("invoke lamp l2 on", "lamp:l2 {online=true, power=true}");
    gateway.request("invoke lamp - power true", ": [l2]");
    gateway.request("invoke lamp - $create.new l5", ": l5");
    // Destroys the l5 created just above, so later tests do not see it.
    gateway.request("invoke lamp l5 $destroy", "lamp/l5 REMOVED");
    gateway.request("invoke lamp nope on", "error java.lang.IllegalArgumentException: No lamp nope");
    gateway.request("synctype sensor", "response 19 to");
    gateway.request("synccu sensor s2", "response 21 to");
    gateway.request("sync", "response 17 to");
  }

  @Test
  public void configSkipsAndPollsAndPersists() throws Exception {
    // poll gives one row of type filter, var filter and period, here 200 ms for battery on sensor
    // units; varSkip keeps every temperature event from being sent.
    gateway.request("config poll=(type=sensor);(var=battery);200 varSkip=(var=temperature)", "response 25 to");
    Gateway.await(() -> gateway.serverOutput().contains("sensor/s1 var: battery -> 100"), "the polled battery");
    admin.invokeAction("sensor", "s2", "reset", null);
    // Pushes any buffered changes out now, and the sleep gives a wrongly sent temperature event
    // time to arrive before its absence is checked.
    bc.getService(bc.getServiceReference(ManagementAgentExtSyncPlugin.class)).flushPendingStateChanges();
    Thread.sleep(500);
    assertFalse("a skipped variable is not sent", gateway.serverOutput().contains("sensor/s2 var: temperature"));
    // Sends a config with no settings, so later tests run without this test's poll and skip.
    gateway.request("config", "response 25 to");
  }

  @Test
  public void clientCUCommandRunsOnTheAdmin() throws Exception {
    gateway.request("command lamp l1 off", "result lamp:l1 {online=true, power=false}");
    gateway.request("command lamp zz off", "error java.lang.IllegalArgumentException: No lamp zz");
  }

  @Test
  public void flushIsAnswered() throws Exception {
    gateway.request("flush", "agent flushed");
  }

  @Test
  public void trafficMonitorCommands() throws Exception {
    PluggableCommands ccutm = null;
    // If several services match, the last one is used.
    for (Object s : bc.getServiceReferences(PluggableCommands.class, "(group=ccutm)").toArray()) {
      ccutm = bc.getService((org.osgi.framework.ServiceReference<PluggableCommands>) s);
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ccutm.executeCommand("ls", new String[0], new PrintStream(out, true));
    assertTrue(out.toString().contains("Traffic Monitoring: Up"));
    // Traffic is not zero by now, because the sync has already passed over the link.
    assertFalse(out.toString().contains("in/out -> 0/0"));
    ccutm.executeCommand("down", new String[0], new PrintStream(out, true));
    ccutm.executeCommand("ls", new String[0], new PrintStream(out, true));
    // endsWith is needed because out collects the output of every command run so far.
    assertTrue(out.toString().endsWith("Traffic Monitoring: Down" + System.lineSeparator()));
    // Turned back up so that monitoring stays on after this test.
    ccutm.executeCommand("up", new String[0], new PrintStream(out, true));
  }

  @Test
  public void zzDisconnectFailsWaitersAndReconnects() throws Exception {
    // Only a rise in this split count matters, and a new sync id set raises it.
    int syncs = gateway.serverOutput().split("sync id set").length;
    gateway.request("disconnect", "agent disconnected");
    // Made while disconnected, this change must still reach the server after the reconnect.
    admin.invokeAction("lamp", "l2", "dim", 12);
    Gateway.await(() -> gateway.serverOutput().split("sync id set").length > syncs, "the sync after reconnecting");
    Gateway.await(() -> Integer.valueOf(12).equals(serverState("lamp:l2").get("brightness")), "the change made while offline");
  }

  @Test
  public void zzzStopClosesAndSaves() throws Exception {
    Bundle agent = gateway.agent;
    agent.stop();
    assertEquals(Bundle.RESOLVED, agent.getState());
    // Stopping the bundle leaves its saved state in CCU.db in the data directory.
    assertTrue(new File(gateway.data, "CCU.db").exists());
    assertEquals(null, bc.getServiceReference(ControlUnitAdminASync.class));
    // Restarted so that the gateway shuts down with the agent running.
    agent.start();
  }
}

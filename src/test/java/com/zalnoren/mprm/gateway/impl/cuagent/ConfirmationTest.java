/*
 * Checks how the agent handles an event message that the server refuses. A Server subclass answers
 * EVENT_REQ messages with an error response while a shared counter is positive, and hands every
 * other message to the normal server. Each test starts the agent, waits for the first sync, and
 * has the event of one dim action refused. It then looks in the server's printed output for the
 * change to arrive later: through a requested flush, a periodic flush, or a flush that follows
 * further refused events and a command result.
 */
package com.zalnoren.mprm.gateway.impl.cuagent;

import static org.junit.Assert.assertEquals;

import com.zalnoren.mprm.data.clientcu.CUProtocol;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.util.externalizable.StringStreamer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.mbs.services.cu.async.ControlUnitAdminASync;
import org.osgi.framework.BundleContext;

import standin.Gateway;
import standin.Link;
import standin.Server;

/** A server that refuses event messages: the batch stays stored and goes on a later flush. */
public class ConfirmationTest {
  /** A gateway whose server refuses the next event messages while refusals are left. */
  private static Gateway refusing(AtomicInteger refusals) throws Exception {
    // The factory is given the print stream the gateway records, so whatever this server prints
    // appears in serverOutput().
    return new Gateway(out -> new Server(out) {
      @Override
      public void received(Link l, Message message) {
        try {
          DataInputStream in = message.getInput();
          // Only mprm.ccu.msg messages begin with a correlator string; for any other type nothing
          // is read and the message goes straight to the normal handler.
          String correlator = message.getType().equals("mprm.ccu.msg") ? StringStreamer.readString(in) : null;
          // The order of the && matters: the type byte is read only after a correlator was found,
          // and the counter is decremented only for EVENT_REQ, so sync messages never use up a
          // refusal. With refusals at 1, the first event message is refused and the counter drops
          // to 0. Later decrements go negative and still fail the > 0 test.
          if (correlator != null && in.read() == CUProtocol.EVENT_REQ && refusals.getAndDecrement() > 0) {
            out.println("refused " + correlator);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bytes);
            StringStreamer.writeString(dos, correlator);
            // The answer follows the layout of Server.reply (correlator, type byte, then an error
            // string), but puts "refused" where reply writes null, so this response carries an
            // error.
            dos.write(CUProtocol.EVENT_RESP);
            StringStreamer.writeString(dos, "refused");
            l.send("mprm.ccu.msg", bytes.toByteArray());
            return;
          }
        } catch (Exception e) {
          // received declares no checked exceptions, so read failures are rethrown unchecked.
          throw new IllegalStateException(e);
        }
        super.received(l, message);
      }
    }).listen();
  }

  /** Starts the gateway and, once synced, refuses the event message of one brightness change. */
  private static ControlUnitAdminASync refuseOneChange(Gateway gateway, AtomicInteger refusals) throws Exception {
    BundleContext bc = gateway.start();
    Gateway.await(() -> gateway.serverOutput().contains("cu: sensor/s1"), "the first sync");
    // Refusing starts only after the first sync, so the sync's own events are confirmed normally.
    refusals.set(1);
    ControlUnitAdminASync admin = bc.getService(bc.getServiceReference(ControlUnitAdminASync.class));
    admin.invokeAction("lamp", "l1", "dim", 70);
    Gateway.await(() -> gateway.serverOutput().contains("refused"), "the refusal");
    return admin;
  }

  @Test
  public void refusedEventsAreSentAgain() throws Exception {
    AtomicInteger refusals = new AtomicInteger();
    Gateway gateway = refusing(refusals);
    try {
      refuseOneChange(gateway, refusals);
      // The flush request makes the agent send its stored events again; the wait ends once the
      // server output shows the brightness change.
      gateway.request("flush", "brightness -> 70");
    } finally {
      gateway.close();
    }
  }

  @Test
  public void thePeriodicFlushSendsThemWithATimerAlreadyThere() throws Exception {
    // Set before the gateway starts, so the agent meets the 300 ms period at start; it is cleared
    // in finally so later tests get the default.
    System.setProperty("mprm.ccu.eventSenderPeriod", "300");
    AtomicInteger refusals = new AtomicInteger();
    Gateway gateway = refusing(refusals);
    try {
      refuseOneChange(gateway, refusals);
      // No flush is requested here, so only the periodic sender can deliver the refused change.
      Gateway.await(() -> gateway.serverOutput().contains("brightness -> 70"), "the periodic flush");
    } finally {
      System.clearProperty("mprm.ccu.eventSenderPeriod");
      gateway.close();
    }
  }

  @Test
  public void eventsAfterAResultAreNotSentTwice() throws Exception {
    AtomicInteger refusals = new AtomicInteger();
    Gateway gateway = refusing(refusals);
    try {
      ControlUnitAdminASync admin = refuseOneChange(gateway, refusals);
      // From here every event message is refused, so the invoke result and the second dim change
      // queue up behind the refused one.
      refusals.set(100);
      gateway.server.execute("invoke lamp l2 on");
      Thread.sleep(500); // the result is stored behind the refused change
      admin.invokeAction("lamp", "l1", "dim", 40);
      Thread.sleep(500);
      // Refusals end before the flush so that the whole stored batch is accepted.
      refusals.set(0);
      gateway.request("flush", "brightness -> 40");
      // Every printed line ends with a newline, so a single occurrence splits the output into two
      // parts. A length of 2 means the change to 70 reached the server once and was not sent again
      // with the later batch.
      assertEquals(2, gateway.serverOutput().split("brightness -> 70").length);
    } finally {
      gateway.close();
    }
  }
}

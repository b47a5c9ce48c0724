package com.zalnoren.mprm.gateway.impl.cuagent;

import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.util.externalizable.StringStreamer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.mbs.services.cu.async.ControlUnitAdminASync;
import org.osgi.framework.BundleContext;

import standin.Gateway;
import standin.Link;
import standin.Server;

/** A server that refuses the first event message: the batch stays stored and goes on the next flush. */
public class ConfirmationTest {
  @Test
  public void refusedEventsAreSentAgain() throws Exception {
    AtomicBoolean refuse = new AtomicBoolean();
    Gateway gateway = new Gateway(out -> new Server(out) {
      @Override
      public void received(Link l, Message message) {
        try {
          DataInputStream in = message.getInput();
          String correlator = message.getType().equals("mprm.ccu.msg") ? StringStreamer.readString(in) : null;
          if (correlator != null && in.read() == 8 && refuse.getAndSet(false)) {
            out.println("refused " + correlator);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bytes);
            StringStreamer.writeString(dos, correlator);
            dos.write(9);
            StringStreamer.writeString(dos, "refused");
            l.send("mprm.ccu.msg", bytes.toByteArray());
            return;
          }
        } catch (Exception e) {
          throw new IllegalStateException(e);
        }
        super.received(l, message);
      }
    }).listen();
    BundleContext bc = gateway.start();
    try {
      Gateway.await(() -> gateway.serverOutput().contains("cu: sensor/s1"), "the first sync");
      refuse.set(true);
      ControlUnitAdminASync admin = bc.getService(bc.getServiceReference(ControlUnitAdminASync.class));
      admin.invokeAction("lamp", "l1", "dim", 70);
      Gateway.await(() -> gateway.serverOutput().contains("refused"), "the refusal");
      gateway.request("flush", "brightness -> 70");
    } finally {
      gateway.close();
    }
  }
}

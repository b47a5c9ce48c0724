/*
 * Points the agent at a server socket that accepts the connection but never reads or answers, with
 * the event sender timeout set to 300 ms. It then waits for "Timeout!" in the captured standard
 * output.
 */
package com.zalnoren.mprm.gateway.impl.cuagent;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

import standin.Gateway;

/** A server that never answers: the agent's waiting request fails on its timeout. */
public class TimeoutTest {
  @Test
  public void anUnansweredRequestTimesOut() throws Exception {
    PrintStream stdout = System.out;
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    // Port 0 lets the system pick a free port, which is read back with getLocalPort.
    try (ServerSocket silent = new ServerSocket(0)) {
      System.setProperty("mprm.server.port", String.valueOf(silent.getLocalPort()));
      System.setProperty("mprm.ccu.eventSenderTimeout", "300");
      // Autoflush makes each printed line reach log at once, so the wait can see it.
      System.setOut(new PrintStream(log, true));
      Gateway gateway = new Gateway();
      gateway.start();
      // The accepted socket is held open and unused until the timeout appears.
      try (Socket agent = silent.accept()) {
        Gateway.await(() -> log.toString().contains("Timeout!"), "the timeout");
      } finally {
        gateway.stop();
      }
    } finally {
      // Standard output is restored even when the wait fails.
      System.setOut(stdout);
      System.clearProperty("mprm.ccu.eventSenderTimeout");
    }
  }
}

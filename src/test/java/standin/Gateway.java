package standin;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/** Test helper: the agent bundle in an embedded Felix as the launcher starts it, and a server. */
public class Gateway {
  public final ByteArrayOutputStream serverOutput = new ByteArrayOutputStream();
  public final Server server;
  public final File data;
  private ServerSocket socket;
  private Launcher launcher;
  public Bundle agent;

  public Gateway() throws Exception {
    this(Server::new);
  }

  /** With the server that the given factory builds on the output this gateway records. */
  public Gateway(Function<PrintStream, Server> server) throws Exception {
    this.server = server.apply(new PrintStream(serverOutput, true));
    data = Files.createTempDirectory("cuagent").toFile();
  }

  public Gateway listen() throws Exception {
    socket = server.listen(0);
    System.setProperty("mprm.server.port", String.valueOf(socket.getLocalPort()));
    return this;
  }

  public BundleContext start() throws Exception {
    launcher = new Launcher();
    agent = launcher.start(new File("bundle/target/cuagent.jar").toURI().toString(), data);
    return agent.getBundleContext().getBundle(0).getBundleContext();
  }

  public void stop() throws Exception {
    launcher.stop();
  }

  public void close() throws Exception {
    stop();
    if (socket != null) {
      socket.close();
    }
  }

  public String serverOutput() {
    return new String(serverOutput.toByteArray());
  }

  /** What the server knows of a unit: its state variables. */
  public java.util.Map<?, ?> state(String cu) {
    synchronized (server) {
      return (java.util.Map<?, ?>) server.state.get(cu);
    }
  }

  /** Sends a server command and waits until the server has printed what it expects. */
  public void request(String command, String expected) throws Exception {
    server.execute(command);
    await(() -> serverOutput().contains(expected), expected);
  }

  public static void await(BooleanSupplier condition, String what) throws InterruptedException {
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
      Thread.sleep(50);
    }
    assertTrue("timed out waiting for: " + what, condition.getAsBoolean());
  }
}

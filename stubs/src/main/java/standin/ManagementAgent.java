/*
 * Stand-in for the gateway's management agent: keeps a link to the management server at
 * mprm.server.host / mprm.server.port (default this machine, 7410), calls the sync plugins on
 * each connect, dispatches the "mprm.ccu.msg"-style messages to the MessageHandler services by
 * their mprm.message.type, runs "mprm.command" messages on the CommandInterpreter of the command's
 * type and answers "mprm.agent.flush" with flushPendingStateChanges. On close it tells the
 * handlers that are CloseListeners and tries again every two seconds.
 */
package standin;

import com.zalnoren.mprm.commands.Command;
import com.zalnoren.mprm.commands.CommandInterpreter;
import com.zalnoren.mprm.gateway.agent.ManagementAgentExtSyncPlugin;
import com.zalnoren.mprm.net.message.CloseListener;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.MessageHandler;
import com.zalnoren.mprm.util.externalizable.ObjectStreamer;
import com.zalnoren.mprm.util.externalizable.StringStreamer;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.util.Arrays;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class ManagementAgent implements Link.Receiver, PluggableCommands {
  private final BundleContext bc;
  private volatile Link link;
  private volatile boolean running = true;

  ManagementAgent(BundleContext bc) {
    this.bc = bc;
    Thread connector = new Thread(() -> {
      while (running) {
        if (link == null) {
          try {
            Socket socket = new Socket(System.getProperty("mprm.server.host", "localhost"),
                Integer.getInteger("mprm.server.port", 7410).intValue());
            link = new Link(socket, this);
            System.out.println("Management agent: connected to " + socket.getRemoteSocketAddress());
            syncAll(link);
          } catch (IOException e) {
            // no server yet: try again
          }
        }
        try {
          Thread.sleep(2000);
        } catch (InterruptedException e) {
          return;
        }
      }
    }, "Management agent - connector");
    connector.setDaemon(true);
    connector.start();
  }

  void close() {
    running = false;
    Link l = link;
    if (l != null) {
      l.close();
    }
  }

  private Object[] services(Class<?> type, String filter) {
    try {
      ServiceReference<?>[] refs = bc.getServiceReferences(type.getName(), filter);
      return refs == null ? new Object[0] : Arrays.stream(refs).map(bc::getService).toArray();
    } catch (Exception e) {
      return new Object[0];
    }
  }

  private void syncAll(Link l) {
    for (Object plugin : services(ManagementAgentExtSyncPlugin.class, null)) {
      try {
        ((ManagementAgentExtSyncPlugin) plugin).syncState(l);
      } catch (Exception e) {
        System.out.println("Management agent: sync failed: " + e);
      }
    }
  }

  private void flushAll() {
    for (Object plugin : services(ManagementAgentExtSyncPlugin.class, null)) {
      ((ManagementAgentExtSyncPlugin) plugin).flushPendingStateChanges();
    }
  }

  public void received(Link l, Message message) {
    try {
      if (message.getType().equals("mprm.command")) {
        DataInputStream in = message.getInput();
        String correlator = StringStreamer.readString(in);
        String type = StringStreamer.readString(in);
        String error = null;
        Object result = null;
        Object[] interpreters = services(CommandInterpreter.class, "(" + CommandInterpreter.COMMAND_TYPE + "=" + type + ")");
        try {
          if (interpreters.length == 0) {
            throw new IllegalArgumentException("No interpreter for commands of type " + type);
          }
          CommandInterpreter interpreter = (CommandInterpreter) interpreters[0];
          Command command = interpreter.createCommand();
          command.readObject(in);
          result = interpreter.execute(command);
        } catch (Exception e) {
          error = e.toString();
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        StringStreamer.writeString(out, correlator);
        StringStreamer.writeString(out, error);
        ObjectStreamer.writeValue(out, error == null ? result : null);
        l.send("mprm.command.resp", bytes.toByteArray());
      } else if (message.getType().equals("mprm.agent.flush")) {
        flushAll();
        l.send("mprm.agent.flushed", new byte[0]);
      } else {
        for (Object handler : services(MessageHandler.class, "(mprm.message.type=" + message.getType() + ")")) {
          ((MessageHandler) handler).processMessage(l, message, l.createPacket(false));
        }
      }
    } catch (IOException e) {
      System.out.println("Management agent: " + e);
    }
  }

  public void closed(Link l) {
    link = null;
    System.out.println("Management agent: connection closed");
    for (Object handler : services(MessageHandler.class, null)) {
      if (handler instanceof CloseListener) {
        ((CloseListener) handler).connectionClosed(l, 0);
      }
    }
  }

  public CommandInfo[] getCommandsInfo() {
    return new CommandInfo[] {
      new CommandInfo(new String[] {"status"}, "Shows the link to the server", new String[0]),
      new CommandInfo(new String[] {"sync"}, "Calls syncState of the sync plugins", new String[0]),
      new CommandInfo(new String[] {"flush"}, "Calls flushPendingStateChanges of the sync plugins", new String[0]),
      new CommandInfo(new String[] {"disconnect"}, "Closes the link", new String[0])};
  }

  public String getGroupHelpMessage() {
    return "Management agent stand-in";
  }

  public String getGroupName() {
    return "mgmt";
  }

  public void executeCommand(String cmd, String[] args, PrintStream out) {
    Link l = link;
    if (cmd.equals("status")) {
      out.println(l == null ? "not connected" : "connected");
    } else if (l == null) {
      out.println("not connected");
    } else if (cmd.equals("sync")) {
      syncAll(l);
      out.println("synchronized");
    } else if (cmd.equals("flush")) {
      flushAll();
      out.println("flushed");
    } else if (cmd.equals("disconnect")) {
      l.close();
    }
  }
}

/*
 * Stand-in management server: the protocol peer of the agent's CUProtocol messages. It accepts
 * agents on mprm.server.port (default 7410), answers SYNC_STATE (its id, the last sync id, the
 * config it holds), MTP ids, MTP info and set-id, confirms event messages 8 and 10, prints every
 * event and keeps the CU state it learns. Typed commands send the server requests 16-24, a
 * ClientCUCommand or a flush request, and the answers are printed.
 */
package standin;

import com.zalnoren.mprm.data.clientcu.ClientCUCommand;
import com.zalnoren.mprm.data.clientcu.CUProtocol;
import com.zalnoren.mprm.data.clientcu.Config;
import com.zalnoren.mprm.data.clientcu.MTPInfo;
import com.zalnoren.mprm.data.clientcu.spi.CUEventInfo;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.util.externalizable.ObjectStreamer;
import com.zalnoren.mprm.util.externalizable.StringStreamer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class Server implements Link.Receiver {
  private final String id = System.getProperty("mprm.server.id", "mprm-1");
  private final PrintStream out;
  private volatile Link link;
  private volatile String lastSyncId;
  private volatile Config config = new Config();
  /** What the server knows: "type" -> version, "type:id" -> state and parents. */
  final Map<String, Object> state = new TreeMap<>();
  private final Set<String> mtps = new HashSet<>();
  private int correlator;

  public Server(PrintStream out) {
    this.out = out;
  }

  /** Accepts agents on the port, one link at a time, on a thread of its own. */
  public ServerSocket listen(int port) throws IOException {
    ServerSocket server = new ServerSocket(port);
    Thread acceptor = new Thread(() -> {
      try {
        while (true) {
          link = new Link(server.accept(), this);
          out.println("agent connected");
        }
      } catch (IOException e) {
        // server closed
      }
    }, "Server - acceptor");
    acceptor.setDaemon(true);
    acceptor.start();
    return server;
  }

  public void closed(Link l) {
    out.println("agent disconnected");
  }

  private static byte[] reply(String correlator, int type, Object... values) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(bytes);
    StringStreamer.writeString(dos, correlator);
    dos.write(type);
    StringStreamer.writeString(dos, null);
    for (Object v : values) {
      if (v instanceof Config) {
        ((Config) v).writeObject(dos);
      } else if (v instanceof String || v == null) {
        StringStreamer.writeString(dos, (String) v);
      } else {
        ObjectStreamer.writeValue(dos, v);
      }
    }
    return bytes.toByteArray();
  }

  public void received(Link l, Message message) {
    try {
      DataInputStream in = message.getInput();
      if (message.getType().equals("mprm.command.resp")) {
        String c = StringStreamer.readString(in);
        String error = StringStreamer.readString(in);
        out.println("command " + c + ": " + (error != null ? "error " + error : "result " + show(ObjectStreamer.readValue(in))));
        return;
      }
      if (message.getType().equals("mprm.agent.flushed")) {
        out.println("agent flushed its pending state changes");
        return;
      }
      String c = StringStreamer.readString(in);
      int type = in.read();
      switch (type) {
        case CUProtocol.SYNC_STATE_REQ:
          out.println("sync state: answering id " + id + ", last sync id " + lastSyncId + ", " + config);
          l.send("mprm.ccu.msg", reply(c, CUProtocol.SYNC_STATE_RESP, id, lastSyncId, config));
          break;
        case CUProtocol.SYNC_MTP_IDS_REQ: {
          boolean all = in.readBoolean();
          List<String[]> wanted = new ArrayList<>();
          int n = in.readInt();
          for (int i = 0; i < n; i++) {
            MTPInfo mtp = new MTPInfo();
            mtp.readObject(in);
            if (!mtps.contains(mtp.getId() + ":" + mtp.getVersion())) {
              wanted.add(new String[] {mtp.getId(), mtp.getVersion()});
            }
          }
          String[][] rows = wanted.toArray(new String[0][]);
          out.println("metatype ids (all: " + all + "), requesting " + show(rows));
          l.send("mprm.ccu.msg", reply(c, CUProtocol.SYNC_MTP_IDS_RESP, (Object) CUProtocol.to1DStringArray(rows)));
          break;
        }
        case CUProtocol.SYNC_MTP_INFO_REQ: {
          String mtpId = StringStreamer.readString(in);
          String version = StringStreamer.readString(in);
          List<String> icons = new ArrayList<>();
          while (!in.readBoolean()) {
            String ocd = StringStreamer.readString(in);
            int size = in.readInt();
            in.skipBytes(size);
            icons.add(ocd + " (" + size + " bytes)");
          }
          String xml = in.readBoolean() ? in.readInt() + " bytes of xml" : "no xml";
          out.println("metatype " + mtpId + ":" + version + ", " + xml + ", icons " + icons
              + (in.readBoolean() ? ", serialized metatype" : ""));
          mtps.add(mtpId + ":" + version);
          l.send("mprm.ccu.msg", reply(c, CUProtocol.SYNC_MTP_INFO_RESP));
          break;
        }
        case CUProtocol.SYNC_SET_ID_REQ:
          lastSyncId = StringStreamer.readString(in);
          out.println("sync id set: " + lastSyncId);
          l.send("mprm.ccu.msg", reply(c, CUProtocol.SYNC_SET_ID_RESP));
          break;
        case CUProtocol.EVENT_REQ:
        case CUProtocol.EVENT_CUSTOM_SERIALIZER_REQ: {
          String serializer = type == CUProtocol.EVENT_CUSTOM_SERIALIZER_REQ ? StringStreamer.readString(in) : null;
          int n = in.readInt();
          for (int i = 0; i < n && serializer == null; i++) {
            CUEventInfo event = new CUEventInfo();
            event.readObject(in);
            apply(event);
          }
          if (serializer != null) {
            out.println(n + " events written by serializer " + serializer);
          }
          l.send("mprm.ccu.msg", reply(c, type + 1));
          break;
        }
        default:
          if (in.readBoolean()) {
            out.println("response " + type + " to " + c + ": error " + StringStreamer.readString(in));
          } else {
            out.println("response " + type + " to " + c + (type == CUProtocol.INVOKE_RESP ? ": " + show(ObjectStreamer.readValue(in)) : ": ok"));
          }
      }
    } catch (Exception e) {
      out.println("bad message: " + e);
    }
  }

  @SuppressWarnings("unchecked")
  private synchronized void apply(CUEventInfo e) {
    String cu = e.getCUType() + ":" + e.getCUId();
    switch (e.getEventType()) {
      case CUEventInfo.CU_TYPE_APPEARED: state.put(e.getCUType(), e.getCUTypeVersion()); break;
      case CUEventInfo.CU_TYPE_DISAPPEARED: state.keySet().removeIf(k -> k.equals(e.getCUType()) || k.startsWith(e.getCUType() + ":")); break;
      case CUEventInfo.CU_ADDED:
        state.put(cu, e.getState() == null ? new HashMap<>() : new HashMap<>((Map<String, Object>) e.getState()));
        break;
      case CUEventInfo.CU_REMOVED: state.remove(cu); break;
      case CUEventInfo.CU_VAR_CHANGED: {
        Object vars = state.computeIfAbsent(cu, k -> new HashMap<>());
        ((Map<String, Object>) vars).put(e.getVarId(), e.getValue());
        break;
      }
      default:
    }
    out.println("event " + e);
  }

  static String show(Object o) {
    return o instanceof Object[] ? Arrays.deepToString((Object[]) o) : String.valueOf(o);
  }

  private String[] list(String s) {
    return s == null ? null : s.split(";", -1);
  }

  /** Runs one typed command; returns the correlator of the request sent, if any. */
  public String execute(String line) throws IOException {
    String[] w = line.trim().split("\\s+");
    Link l = link;
    if (w[0].equals("state")) {
      synchronized (this) {
        state.forEach((k, v) -> out.println(k + " " + v));
      }
      return null;
    }
    if (l == null || l.isClosed()) {
      out.println("no agent connected");
      return null;
    }
    String c = "srv." + ++correlator;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(bytes);
    StringStreamer.writeString(dos, c);
    String type = "mprm.ccu.msg";
    switch (w[0]) {
      case "sync": dos.write(CUProtocol.SYNC_REQ); break;
      case "synctype": dos.write(CUProtocol.SYNC_TYPE_REQ); StringStreamer.writeString(dos, w[1]); break;
      case "synccu": dos.write(CUProtocol.SYNC_CU_REQ); StringStreamer.writeString(dos, w[1]); StringStreamer.writeString(dos, w[2]); break;
      case "invoke":
        dos.write(CUProtocol.INVOKE_REQ);
        StringStreamer.writeString(dos, w[1]);
        StringStreamer.writeString(dos, w[2].equals("-") ? null : w[2]);
        StringStreamer.writeString(dos, w[3]);
        ObjectStreamer.writeValue(dos, w.length > 4 ? Console.parse(w[4]) : null);
        break;
      case "config": {
        Map<String, String> kv = new HashMap<>();
        for (int i = 1; i < w.length; i++) {
          kv.put(w[i].substring(0, w[i].indexOf('=')), w[i].substring(w[i].indexOf('=') + 1));
        }
        config = new Config(kv.get("types"), kv.get("cuOffline"), kv.get("cuSkip"), kv.get("varOffline"),
            kv.get("varSkip"), list(kv.get("freq")), list(kv.get("poll")));
        dos.write(CUProtocol.SET_CONFIG_REQ);
        config.writeObject(dos);
        break;
      }
      case "command":
        type = "mprm.command";
        StringStreamer.writeString(dos, ClientCUCommand.TYPE);
        new ClientCUCommand(w[1], w[2], w[3], w.length > 4 ? Console.parse(w[4]) : null).writeObject(dos);
        break;
      case "flush": type = "mprm.agent.flush"; bytes.reset(); break;
      case "disconnect": l.close(); return null;
      default:
        out.println("commands: state | sync | synctype <type> | synccu <type> <id> | invoke <type> <id|-> <action|$create.<ctor>|$destroy|finder> [arg]"
            + " | config [types=..] [cuOffline=..] [cuSkip=..] [varOffline=..] [varSkip=..] [freq=filter;ms;..] [poll=typeFilter;varFilter;ms;..]"
            + " | command <type> <id> <action> [arg] | flush | disconnect | exit");
        return null;
    }
    dos.flush();
    l.send(type, bytes.toByteArray());
    out.println("sent " + w[0] + " as " + c);
    return c;
  }

  public static void main(String[] args) throws IOException {
    Server server = new Server(System.out);
    server.listen(Integer.getInteger("mprm.server.port", 7410).intValue());
    System.out.println("Server " + server.id + " listening. Type help for the commands, exit to stop.");
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line; (line = in.readLine()) != null && !line.trim().equals("exit");) {
      if (!line.trim().isEmpty()) {
        server.execute(line);
      }
    }
    System.exit(0);
  }
}

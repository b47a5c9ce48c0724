/*
 * Stand-in client of the CU admin: the console group "cu" calls the registered
 * ControlUnitAdminASync service the way another bundle would, and one listener service of each
 * kind (sync, async, filtered, batch) prints what it receives.
 */
package standin;

import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Hashtable;

import org.mbs.services.cu.ControlUnitListener;
import org.mbs.services.cu.ControlUnitListenerTS;
import org.mbs.services.cu.HierarchyListener;
import org.mbs.services.cu.HierarchyListenerTS;
import org.mbs.services.cu.StateVariableBatchListener;
import org.mbs.services.cu.StateVariableListener;
import org.mbs.services.cu.StateVariableListenerTS;
import org.mbs.services.cu.async.ControlUnitAdminASync;
import org.mbs.services.cu.async.ResultCallback;
import org.mbs.services.metatype.MetaDataPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

public class AdminCommands implements PluggableCommands {
  private static final String[][] COMMANDS = {
    {"types", ""}, {"version", "type"}, {"find", "type [finder [arg]]"}, {"get", "type id"},
    {"query", "type id var"}, {"invoke", "type id action [arg]"}, {"create", "type ctor [arg]"},
    {"destroy", "type id"}, {"ainvoke", "type id action [arg]"}, {"acreate", "type ctor [arg]"},
    {"adestroy", "type id"}, {"subtypes", "type"}, {"subs", "type id subType"},
    {"parenttypes", "type"}, {"parents", "type id parentType"}, {"callback", "id"}, {"processed", "pid"}};

  private final ServiceTracker<ControlUnitAdminASync, ControlUnitAdminASync> admin;
  private final PrintStream out;
  private final BundleContext bc;

  AdminCommands(BundleContext bc, PrintStream out) {
    this.out = out;
    admin = new ServiceTracker<>(bc, ControlUnitAdminASync.class, null);
    admin.open();
    Hashtable<String, Object> props = new Hashtable<>();
    props.put("mbs.control.event.sync", "true");
    bc.registerService(new String[] {ControlUnitListenerTS.class.getName(), HierarchyListenerTS.class.getName(),
      StateVariableListenerTS.class.getName()}, new SyncListener(), props);
    bc.registerService(new String[] {ControlUnitListener.class.getName(), HierarchyListener.class.getName(),
      StateVariableListener.class.getName()}, new AsyncListener("async"), null);
    props = new Hashtable<>();
    props.put("mbs.control.event.filter", "(mbs.control.var.id=temperature)");
    bc.registerService(StateVariableListener.class.getName(), new AsyncListener("filtered"), props);
    bc.registerService(StateVariableListener.class.getName(), new BatchListener(), null);
    this.bc = bc;
  }

  /** Found by the admin as a StateVariableListener; gets the batch form of multi-value events. */
  private class BatchListener extends AsyncListener implements StateVariableBatchListener {
    BatchListener() {
      super("batch");
    }

    public void stateVariablesChanged(String type, String id, Dictionary values) {
      out.println("[batch] " + type + ":" + id + " " + values);
    }
  }

  private class SyncListener implements ControlUnitListenerTS, HierarchyListenerTS, StateVariableListenerTS {
    public void controlUnitEvent(int eventType, String type, String id, long ts) {
      out.println("[sync] cu event " + eventType + " " + type + ":" + id);
    }

    public void hierarchyChanged(int eventType, String type, String id, String parentType, String parentId, long ts) {
      out.println("[sync] hierarchy " + eventType + " " + type + ":" + id + " parent " + parentType + ":" + parentId);
    }

    public void stateVariableChanged(String type, String id, String varId, Object value, long ts) {
      out.println("[sync] " + type + ":" + id + " " + varId + "=" + value);
    }
  }

  private class AsyncListener implements ControlUnitListener, HierarchyListener, StateVariableListener {
    private final String kind;

    AsyncListener(String kind) {
      this.kind = kind;
    }

    public void controlUnitEvent(int eventType, String type, String id) {
      out.println("[" + kind + "] cu event " + eventType + " " + type + ":" + id);
    }

    public void hierarchyChanged(int eventType, String type, String id, String parentType, String parentId) {
      out.println("[" + kind + "] hierarchy " + eventType + " " + type + ":" + id + " parent " + parentType + ":" + parentId);
    }

    public void stateVariableChanged(String type, String id, String varId, Object value) {
      out.println("[" + kind + "] " + type + ":" + id + " " + varId + "=" + value);
    }
  }

  /** Prints the result or error handed to it. */
  private class Printer implements ResultCallback {
    public String getId() {
      return "console";
    }

    public void setResult(Object result) {
      out.println("async result: " + show(result));
    }

    public void setError(Exception error) {
      out.println("async error: " + error);
    }
  }

  static String show(Object o) {
    return o instanceof Object[] ? Arrays.deepToString((Object[]) o) : String.valueOf(o);
  }

  public CommandInfo[] getCommandsInfo() {
    CommandInfo[] infos = new CommandInfo[COMMANDS.length];
    for (int i = 0; i < infos.length; i++) {
      infos[i] = new CommandInfo(new String[] {COMMANDS[i][0]}, "", new String[] {COMMANDS[i][1]});
    }
    return infos;
  }

  public String getGroupHelpMessage() {
    return "Calls the CU admin service";
  }

  public String getGroupName() {
    return "cu";
  }

  public void executeCommand(String cmd, String[] a, PrintStream out) {
    ControlUnitAdminASync cu = admin.getService();
    if (cu == null) {
      out.println("No CU admin service");
      return;
    }
    Object arg = a.length > 3 ? Console.parse(a[3]) : null;
    Object arg2 = a.length > 2 ? Console.parse(a[2]) : null;
    try {
      switch (cmd) {
        case "types": out.println(show(cu.getControlUnitTypes())); break;
        case "version": out.println(cu.getControlUnitTypeVersion(a[0])); break;
        case "find": out.println(show(cu.findControlUnits(a[0], a.length > 1 ? a[1] : null, arg2))); break;
        case "get":
          out.println(cu.getControlUnit(a[0], a[1]).getId() + " (async view: " + cu.getControlUnitASync(a[0], a[1]).getType() + ")");
          break;
        case "query": out.println(show(cu.queryStateVariable(a[0], a[1], a[2]))); break;
        case "invoke": out.println(show(cu.invokeAction(a[0], a[1], a[2], arg))); break;
        case "create": out.println(cu.createControlUnit(a[0], a[1], arg2)); break;
        case "destroy": cu.destroyControlUnit(a[0], a[1]); out.println("destroyed"); break;
        case "ainvoke": cu.invokeAction(a[0], a[1], a[2], arg, new Printer()); break;
        case "acreate": cu.createControlUnit(a[0], a[1], arg2, new Printer()); break;
        case "adestroy": cu.destroyControlUnit(a[0], a[1], new Printer()); break;
        case "subtypes": out.println(show(cu.getSubControlUnitTypes(a[0]))); break;
        case "subs": out.println(show(cu.getSubControlUnits(a[0], a[1], a[2]))); break;
        case "parenttypes": out.println(show(cu.getParentControlUnitTypes(a[0]))); break;
        case "parents": out.println(show(cu.getParentControlUnits(a[0], a[1], a[2]))); break;
        case "callback": out.println("result callback: " + cu.getResultCallback(a[0]).getId()); break;
        case "processed":
          MetaDataPlugin plugin = bc.getService(bc.getServiceReference(MetaDataPlugin.class));
          out.println("processed: " + plugin.processed(a[0]));
          break;
        default: out.println("Unknown command: cu " + cmd + " (type help)");
      }
    } catch (Exception e) {
      out.println("Error: " + e);
    }
  }
}

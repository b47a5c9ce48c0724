/*
 * Stand-in devices: a "lamp" ControlUnitFactory (create, destroy, find, actions on/off/dim) and
 * "sensor" ManagedControlUnit services whose parent is lamp l1. The console group "dev" changes
 * a state variable and reports it to the CU admin through the unit's CUAdminCallback, and moves a
 * sensor to another parent by changing its registration's properties.
 */
package standin;

import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;

import org.mbs.services.cu.ControlUnit;
import org.mbs.services.cu.spi.CUAdminCallback;
import org.mbs.services.cu.spi.ControlUnitFactory;
import org.mbs.services.cu.spi.ManagedControlUnit;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

public class Devices implements ControlUnitFactory, PluggableCommands {
  /** One device: its type, id and state variables. */
  class Unit implements ManagedControlUnit {
    final String type, id;
    final Map<String, Object> vars = new TreeMap<>();
    volatile CUAdminCallback callback;

    Unit(String type, String id) {
      this.type = type;
      this.id = id;
      vars.put("online", Boolean.TRUE);
    }

    public String getType() {
      return type;
    }

    public String getId() {
      return id;
    }

    public synchronized Object queryStateVariable(String varId) {
      return vars.get(varId);
    }

    /** lamp: on, off, dim(level); sensor: reset. The result is the unit's new state. */
    public Object invokeAction(String actionId, Object args) {
      if (type.equals("lamp") && (actionId.equals("on") || actionId.equals("off"))) {
        set("power", Boolean.valueOf(actionId.equals("on")));
      } else if (type.equals("lamp") && actionId.equals("dim")) {
        set("brightness", Integer.valueOf(String.valueOf(args)));
      } else if (type.equals("sensor") && actionId.equals("reset")) {
        set("temperature", Integer.valueOf(20));
      } else {
        throw new IllegalArgumentException("Unknown action " + actionId + " of " + type);
      }
      return toString();
    }

    void set(String var, Object value) {
      synchronized (this) {
        vars.put(var, value);
      }
      CUAdminCallback cb = type.equals("lamp") ? lampCallback : callback;
      if (cb != null) {
        cb.stateVariableChanged(type, id, var, value);
      }
    }

    public void setControlUnitCallback(CUAdminCallback callback) {
      this.callback = callback;
    }

    public synchronized String toString() {
      return type + ":" + id + " " + vars;
    }
  }

  private final Map<String, Unit> lamps = new TreeMap<>();
  private final Map<String, Unit> sensors = new TreeMap<>();
  private final Map<String, ServiceRegistration> registrations = new TreeMap<>();
  private volatile CUAdminCallback lampCallback;
  private int created;

  /** Registers the lamp factory (lamps l1, l2) and the sensors s1, s2 under lamp l1. */
  Devices(BundleContext bc, Platform platform) {
    lamps.put("l1", new Unit("lamp", "l1"));
    lamps.put("l2", new Unit("lamp", "l2"));
    platform.versions.put("lamp", "1.0");
    platform.versions.put("sensor", "1.0");
    Hashtable<String, Object> props = new Hashtable<>();
    props.put("mbs.control.type", "lamp");
    props.put("mbs.control.version", "1.0");
    bc.registerService(ControlUnitFactory.class.getName(), this, props);
    for (String id : new String[] {"s1", "s2"}) {
      Unit sensor = new Unit("sensor", id);
      sensor.vars.put("temperature", Integer.valueOf(20));
      sensor.vars.put("battery", Integer.valueOf(100));
      sensors.put(id, sensor);
      props = new Hashtable<>();
      props.put("mbs.control.type", "sensor");
      props.put("mbs.control.id", id);
      props.put("mbs.control.version", "1.0");
      props.put("mbs.control.parent.type", "lamp");
      props.put("mbs.control.parent.id", "l1");
      registrations.put(id, bc.registerService(ManagedControlUnit.class.getName(), sensor, props));
    }
  }

  public void setControlUnitCallback(CUAdminCallback callback) {
    lampCallback = callback;
  }

  public synchronized ControlUnit getControlUnit(String id) {
    return lamps.get(id);
  }

  public String[] getControlUnits(String parentType, String parentId) {
    return null;
  }

  public synchronized String[] listControlUnits() {
    return lamps.keySet().toArray(new String[0]);
  }

  /** Finders: "all", and "power" with a Boolean argument. */
  public synchronized String[] findControlUnits(String finderId, Object args) {
    if (finderId == null || finderId.equals("all")) {
      return listControlUnits();
    }
    if (!finderId.equals("power")) {
      throw new IllegalArgumentException("Unknown finder " + finderId);
    }
    return lamps.values().stream().filter(l -> String.valueOf(args).equals(String.valueOf(l.vars.get("power"))))
      .map(l -> l.id).toArray(String[]::new);
  }

  public String[] getParents(String childId, String parentType) {
    return null;
  }

  public Object queryStateVariable(String id, String varId) {
    return unit(id).queryStateVariable(varId);
  }

  public Object invokeAction(String id, String actionId, Object args) {
    return unit(id).invokeAction(actionId, args);
  }

  private synchronized Unit unit(String id) {
    Unit lamp = lamps.get(id);
    if (lamp == null) {
      throw new IllegalArgumentException("No lamp " + id);
    }
    return lamp;
  }

  /** The constructor "new" (also as "$create.new") makes a lamp named by args, or l3, l4 ... */
  public String createControlUnit(String ctorId, Object args) {
    if (!ctorId.equals("new") && !ctorId.equals("$create.new")) {
      throw new IllegalArgumentException("Unknown constructor " + ctorId);
    }
    String id;
    synchronized (this) {
      id = args != null ? String.valueOf(args) : "l" + (lamps.size() + ++created);
      lamps.put(id, new Unit("lamp", id));
    }
    CUAdminCallback cb = lampCallback;
    if (cb != null) {
      cb.controlUnitEvent(1, "lamp", id);
    }
    return id;
  }

  public void destroyControlUnit(String id) {
    synchronized (this) {
      unit(id);
      lamps.remove(id);
    }
    CUAdminCallback cb = lampCallback;
    if (cb != null) {
      cb.controlUnitEvent(2, "lamp", id);
    }
  }

  public CommandInfo[] getCommandsInfo() {
    return new CommandInfo[] {
      new CommandInfo(new String[] {"ls"}, "Lists the devices and their state", new String[0]),
      new CommandInfo(new String[] {"set"}, "Sets a state variable and reports it", new String[] {"type", "id", "var", "value"}),
      new CommandInfo(new String[] {"setall"}, "Sets sensor variables and reports them as one batch", new String[] {"id", "var", "value", "..."}),
      new CommandInfo(new String[] {"move"}, "Gives a sensor another parent, or none with -", new String[] {"id", "parent type", "parent id"})};
  }

  public String getGroupHelpMessage() {
    return "Stand-in devices";
  }

  public String getGroupName() {
    return "dev";
  }

  public void executeCommand(String cmdName, String[] args, PrintStream out) {
    if (cmdName.equals("ls")) {
      synchronized (this) {
        lamps.values().forEach(out::println);
      }
      sensors.values().forEach(out::println);
    } else if (cmdName.equals("set") && args.length == 4) {
      Unit unit = (args[0].equals("sensor") ? sensors : lamps).get(args[1]);
      if (unit == null) {
        out.println("No device " + args[0] + ":" + args[1]);
        return;
      }
      unit.set(args[2], Console.parse(args[3]));
      out.println(unit);
    } else if (cmdName.equals("setall") && args.length > 2 && sensors.containsKey(args[0])) {
      Unit unit = sensors.get(args[0]);
      Hashtable<String, Object> values = new Hashtable<>();
      for (int i = 1; i + 1 < args.length; i += 2) {
        values.put(args[i], Console.parse(args[i + 1]));
      }
      synchronized (unit) {
        unit.vars.putAll(values);
      }
      unit.callback.stateVariablesChanged("sensor", args[0], values);
      out.println(unit);
    } else if (cmdName.equals("move") && (args.length == 3 || args.length == 2 && args[1].equals("-"))
        && registrations.containsKey(args[0])) {
      ServiceRegistration registration = registrations.get(args[0]);
      ServiceReference ref = registration.getReference();
      Hashtable<String, Object> props = new Hashtable<>();
      for (String key : ref.getPropertyKeys()) {
        props.put(key, ref.getProperty(key));
      }
      props.remove("mbs.control.parent.type");
      props.remove("mbs.control.parent.id");
      if (args.length == 3) {
        props.put("mbs.control.parent.type", args[1]);
        props.put("mbs.control.parent.id", args[2]);
      }
      registration.setProperties(props);
    } else {
      out.println("usage: dev ls | dev set <type> <id> <var> <value> | dev setall <sensor id> <var> <value> ..."
        + " | dev move <sensor id> <parent type> <parent id> | dev move <sensor id> -");
    }
  }
}

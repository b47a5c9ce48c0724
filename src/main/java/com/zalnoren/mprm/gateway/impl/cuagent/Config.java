/*
 * The agent's view of the wire config (data.clientcu.Config): its texts parsed into filters. The
 * managed types filter matches {mbs.control.type: type}; the event, frequency and poll filters
 * match a MatchDict of the unit (type, id, var, devtype and its stateVar: values).
 */
package com.zalnoren.mprm.gateway.impl.cuagent;

import com.zalnoren.mprm.gateway.impl.cuagent.match.CU;
import com.zalnoren.mprm.gateway.impl.cuagent.match.MatchDict;

import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;

public class Config {
  /** The event is sent only while connected. */
  public static final int EVENT_POLICY_ONLINE_ONLY = 1;
  /** The event is not sent. */
  public static final int EVENT_POLICY_SKIP = 2;

  private final com.zalnoren.mprm.data.clientcu.Config data;
  private final Filter managedTypes, cuOffline, cuSkip, varOffline, varSkip;
  private final Object[][] frequencyPeriods;
  private final Object[][] pollPeriods;
  private final boolean cuSVSupport;

  /** The fallback: managed types from the property only, no event policies, no polling. */
  public Config() {
    data = new com.zalnoren.mprm.data.clientcu.Config();
    managedTypes = null;
    cuOffline = cuSkip = varOffline = varSkip = null;
    frequencyPeriods = new Object[0][];
    pollPeriods = new Object[0][];
    cuSVSupport = false;
  }

  public Config(com.zalnoren.mprm.data.clientcu.Config data, BundleContext bc) throws InvalidSyntaxException {
    this.data = data;
    String types = data.getManagedTypes();
    if (types == null || types.trim().length() == 0) {
      types = bc.getProperty(Agent.MANAGED_TYPES_PROP);
    }
    managedTypes = filter(types);
    cuOffline = filter(data.getEventsCUOffline());
    cuSkip = filter(data.getEventsCUSkip());
    varOffline = filter(data.getEventsVarOffline());
    varSkip = filter(data.getEventsVarSkip());
    frequencyPeriods = rows(data.getFrequencyPeriods(), 2);
    pollPeriods = rows(data.getPollPeriods(), 3);
    String all = data.getEventsCUOffline() + data.getEventsCUSkip() + data.getEventsVarOffline()
      + data.getEventsVarSkip() + java.util.Arrays.toString(data.getFrequencyPeriods());
    cuSVSupport = all.indexOf("stateVar:") != -1;
  }

  private static Filter filter(String text) throws InvalidSyntaxException {
    return text == null || text.trim().length() == 0 ? null : FrameworkUtil.createFilter(text);
  }

  /** Flat groups of filters followed by a period in ms, as rows {Filter..., Integer}. */
  private static Object[][] rows(String[] flat, int width) throws InvalidSyntaxException {
    if (flat == null) {
      return new Object[0][];
    }
    Object[][] rows = new Object[flat.length / width][width];
    for (int i = 0; i < rows.length; i++) {
      for (int j = 0; j < width - 1; j++) {
        rows[i][j] = filter(flat[i * width + j]);
      }
      rows[i][width - 1] = Integer.valueOf(flat[i * width + width - 1].trim());
    }
    return rows;
  }

  public boolean isManagedType(String type) {
    Filter f = managedTypes;
    if (f == null) {
      try {
        f = FrameworkUtil.createFilter(System.getProperty(Agent.MANAGED_TYPES_PROP, Agent.DEFAULT_TYPES_FILTER));
      } catch (InvalidSyntaxException e) {
        return false;
      }
    }
    Hashtable props = new Hashtable(1);
    props.put("mbs.control.type", type);
    return f.match(props);
  }

  private static int policy(Filter skip, Filter offline, MatchDict unit) {
    if (skip != null && skip.match(unit)) {
      return EVENT_POLICY_SKIP;
    }
    return offline != null && offline.match(unit) ? EVENT_POLICY_ONLINE_ONLY : 0;
  }

  /** The policy of a unit event: 2 skip, 1 online only, 0 always sent. */
  public int eventPolicy(String cuType, String cuId, CU cu) {
    return policy(cuSkip, cuOffline, new MatchDict(cuType, cuId, null, cu));
  }

  /** The policy of a state variable event: 2 skip, 1 online only, 0 always sent. */
  public int eventPolicy(String cuType, String cuId, String varId, CU cu) {
    return policy(varSkip, varOffline, new MatchDict(cuType, cuId, varId, cu));
  }

  /** True when a filter reads state variables, so a CU must be given to the match. */
  public boolean getEventsCUSVSupport() {
    return cuSVSupport;
  }

  /** The period of the first frequency row that matches the variable, or 0. */
  public int getSkipFrequentPeriod(String cuType, String cuId, String varId, CU cu) {
    MatchDict unit = new MatchDict(cuType, cuId, varId, cu);
    for (int i = 0; i < frequencyPeriods.length; i++) {
      Filter f = (Filter) frequencyPeriods[i][0];
      if (f == null || f.match(unit)) {
        return ((Integer) frequencyPeriods[i][1]).intValue();
      }
    }
    return 0;
  }

  /** Rows {type Filter, var Filter, Integer period}; a null filter matches all. */
  public Object[][] getPollPeriods() {
    return pollPeriods;
  }

  /** True when the other config has the same managed types and event filters. */
  public boolean isPolicyEqual(Config other) {
    return other != null
      && same(data.getManagedTypes(), other.data.getManagedTypes())
      && same(data.getEventsCUOffline(), other.data.getEventsCUOffline())
      && same(data.getEventsCUSkip(), other.data.getEventsCUSkip())
      && same(data.getEventsVarOffline(), other.data.getEventsVarOffline())
      && same(data.getEventsVarSkip(), other.data.getEventsVarSkip());
  }

  private static boolean same(String a, String b) {
    return a == null || a.trim().length() == 0 ? b == null || b.trim().length() == 0 : a.equals(b);
  }

  public String toString() {
    return String.valueOf(data);
  }
}

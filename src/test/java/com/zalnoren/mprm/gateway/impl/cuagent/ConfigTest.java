/*
 * Builds the agent's Config from wire configs and checks the event policies, filters that read
 * state variables, managed types, frequency and poll rows, and policy equality. NO_PROPERTIES
 * makes every bundle property lookup return null. A config with no managed types of its own
 * therefore uses the system property or Agent.DEFAULT_TYPES_FILTER. Units are matched as
 * MatchDicts, with THERMOMETER as the unit whenever a filter reads a state variable.
 */
package com.zalnoren.mprm.gateway.impl.cuagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalnoren.mprm.gateway.impl.cuagent.match.CU;
import com.zalnoren.mprm.gateway.impl.cuagent.match.MatchDict;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;

public class ConfigTest {
  /**
   * Every method of this proxy returns null, so bc.getProperty gives no managed types.
   */
  private static final BundleContext NO_PROPERTIES = (BundleContext) Proxy.newProxyInstance(
      ConfigTest.class.getClassLoader(), new Class[] {BundleContext.class}, (p, m, a) -> null);

  private static final CU THERMOMETER = new CU() {
    public String[] getInterface() {
      return new String[] {"temp"};
    }

    public Object queryStateVar(String varId) {
      // Only temp has a value, the string 30; any other variable gives null.
      return varId.equals("temp") ? "30" : null;
    }
  };

  static Config config(String types, String cuOffline, String cuSkip, String varOffline, String varSkip,
      String[] freq, String[] poll) throws Exception {
    return new Config(new com.zalnoren.mprm.data.clientcu.Config(types, cuOffline, cuSkip, varOffline, varSkip,
        freq, poll), NO_PROPERTIES);
  }

  @Test
  public void eventPoliciesSkipWinsOverOnlineOnly() throws Exception {
    Config c = config(null, "(type=lamp)", "(id=l9)", "(var=temp)", "(&(var=temp)(type=sensor))", null, null);
    assertEquals(1, c.eventPolicy("lamp", "l1", null));
    // l9 matches both the offline and the skip filter; skip is checked first, so it wins with 2.
    assertEquals(2, c.eventPolicy("lamp", "l9", null));
    assertEquals(0, c.eventPolicy("sensor", "s1", null));
    assertEquals(1, c.eventPolicy("lamp", "l1", "temp", null));
    // temp on a sensor also matches the offline filter, but the skip filter wins.
    assertEquals(2, c.eventPolicy("sensor", "s1", "temp", null));
    assertEquals(0, c.eventPolicy("sensor", "s1", "battery", null));
    // No filter text contains stateVar:, so no unit needs to be given for matching.
    assertFalse(c.getEventsCUSVSupport());
  }

  @Test
  public void stateVariableFiltersReadTheUnit() throws Exception {
    Config c = config(null, null, "(stateVar:temp=30)", null, null, null, null);
    // The stateVar: in the skip text is enough to set this flag.
    assertTrue(c.getEventsCUSVSupport());
    assertEquals(2, c.eventPolicy("sensor", "s1", THERMOMETER));
    assertNull("a key that is not a state variable has no value", new MatchDict("sensor", "s1", null, THERMOMETER).get("name"));
    assertNull("no unit, no state variables", new MatchDict("sensor", "s1", null, null).get("stateVar:temp"));
  }

  @Test
  public void managedTypesFromTheConfigOrTheDefault() throws Exception {
    // With no types in the config or the bundle, the fallback filter is expected to match any
    // type.
    assertTrue(config(null, null, null, null, null, null, null).isManagedType("any"));
    Config c = config("(|(mbs.control.type=lamp)(mbs.control.type=sensor))", null, null, null, null, null, null);
    assertTrue(c.isManagedType("sensor"));
    assertFalse(c.isManagedType("pump"));
  }

  @Test
  public void frequencyAndPollRows() throws Exception {
    Config c = config(null, null, null, null, null,
        new String[] {"(var=temp)", "1000", "(type=lamp)", "50"},
        new String[] {"(type=sensor)", "", "2000", "", "(var=power)", "500"});
    // The first row that matches wins: temp gives 1000, lamp power gives 50, and sensor battery
    // matches no row, giving 0.
    assertEquals(1000, c.getSkipFrequentPeriod("sensor", "s1", "temp", null));
    assertEquals(50, c.getSkipFrequentPeriod("lamp", "l1", "power", null));
    assertEquals(0, c.getSkipFrequentPeriod("sensor", "s1", "battery", null));
    Object[][] rows = c.getPollPeriods();
    assertEquals(2, rows.length);
    assertTrue(((Filter) rows[0][0]).match(new com.zalnoren.mprm.gateway.impl.cuagent.match.MatchDict("sensor", null, null, null)));
    assertNull(rows[0][1]);
    assertNull(rows[1][0]);
    assertEquals(Integer.valueOf(500), rows[1][2]);
  }

  @Test
  public void policyEqualityIgnoresPeriods() throws Exception {
    Config a = config("(type=a)", null, "(id=1)", null, null, null, new String[] {"", "", "100"});
    // An empty cuOffline counts as equal to null, and the different frequency and poll periods are
    // ignored.
    assertTrue(a.isPolicyEqual(config("(type=a)", "", "(id=1)", null, null, new String[] {"", "5"}, null)));
    // Only cuSkip differs here, which is enough to make the policies unequal.
    assertFalse(a.isPolicyEqual(config("(type=a)", null, "(id=2)", null, null, null, null)));
    assertFalse(a.isPolicyEqual(null));
  }
}

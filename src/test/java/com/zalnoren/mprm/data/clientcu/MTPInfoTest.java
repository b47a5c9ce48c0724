/*
 * Checks that MTPInfo equality and hashing take in the flag as well as type and version.
 */
package com.zalnoren.mprm.data.clientcu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class MTPInfoTest {
  @Test
  public void equalEntriesAreOneKeyInAHashSet() {
    Set<MTPInfo> set = new HashSet<>(Arrays.asList(new MTPInfo("lamp", "1.0", false),
        new MTPInfo("lamp", "1.0", false), new MTPInfo("lamp", "1.0", true)));
    // The two identical entries collapse into one and the entry with true stays apart, so the set
    // holds two.
    assertEquals(2, set.size());
    assertTrue(set.contains(new MTPInfo("lamp", "1.0", true)));
  }
}

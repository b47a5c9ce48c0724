/*
 * Runs the agent through framework restarts and compares two counts in the server output: full
 * metatype exchanges ("metatype ids") and completed syncs ("sync id set"). It does this first with
 * the default DB-backed storage, then with in-memory storage.
 */
package com.zalnoren.mprm.gateway.impl.cuagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.Gateway;

/** The agent's storage across a restart of the framework: kept in the DB, lost in memory. */
public class RestartTest {
  /**
   * The -1 limit keeps trailing empty parts, so a match at the very end is counted too: "ab ab"
   * split on "ab" gives three parts, so the count is 2.
   */
  private static int count(String text, String part) {
    return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
  }

  private static void restartAndSync(Gateway gateway, int syncs) throws Exception {
    Thread.sleep(500); // the agent stores the sync id once the server has answered
    gateway.stop();
    gateway.start();
    // Waits for exactly syncs completed syncs, so each restart has finished its sync before the
    // next one begins.
    Gateway.await(() -> count(gateway.serverOutput(), "sync id set") == syncs, "sync " + syncs);
  }

  @Test
  public void persistentStorageMakesTheNextSyncADelta() throws Exception {
    Gateway gateway = new Gateway().listen();
    gateway.start();
    Gateway.await(() -> gateway.serverOutput().contains("sync id set"), "the first sync");
    gateway.request("config varSkip=(var=battery)", "response 25 to");
    restartAndSync(gateway, 2);
    // The config changed before this restart, so the second sync sends metatype ids again, making
    // two in all.
    assertEquals("a new policy cleared what was sent", 2, count(gateway.serverOutput(), "metatype ids"));
    restartAndSync(gateway, 3);
    assertEquals("the stored config and sync id make a delta sync", 2, count(gateway.serverOutput(), "metatype ids"));

    // Set while the framework runs; the next start inside restartAndSync is the first one to see
    // it.
    System.setProperty("mprm.ccu.storage", "inMem");
    try {
      restartAndSync(gateway, 4);
      restartAndSync(gateway, 5);
      // Both in-memory starts send metatype ids, which raises the count from 2 to 4.
      assertEquals("memory keeps nothing across a restart", 4, count(gateway.serverOutput(), "metatype ids"));
    } finally {
      System.clearProperty("mprm.ccu.storage");
      gateway.close();
    }
  }
}

/* Replacement of an outside API, written from its callers in this project (called members only). */
package com.zalnoren.mprm.gateway.agent;

import com.zalnoren.mprm.net.message.Connection;

/** Called by the management agent: syncState on each connect, flushPendingStateChanges on request. */
public interface ManagementAgentExtSyncPlugin {
  void syncState(Connection connection) throws Exception;

  void flushPendingStateChanges();
}

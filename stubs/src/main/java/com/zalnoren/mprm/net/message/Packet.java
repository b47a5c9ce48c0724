/* Replacement of an outside API, written from its callers in this project (called members only). */
package com.zalnoren.mprm.net.message;

import java.io.IOException;

public interface Packet {
  Connection getConnection();

  /** Starts a new message of the given type; its output is sent on flushMessages. */
  Message beginMessage(String type) throws IOException;

  void flushMessages() throws IOException;

  /** Drops the messages not flushed yet. */
  void cancel();
}

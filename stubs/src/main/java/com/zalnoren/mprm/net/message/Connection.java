/* Replacement of an outside API, written from its callers in this project (called members only). */
package com.zalnoren.mprm.net.message;

import java.io.IOException;

/** A link to the management server. */
public interface Connection {
  /** A packet collects messages and sends them on flushMessages. */
  Packet createPacket(boolean channel) throws IOException;

  boolean isClosed();
}

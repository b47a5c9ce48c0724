/* Replacement of an outside API, written from its callers in this project (called members only). */
package com.zalnoren.mprm.net.message;

public interface CloseListener {
  void connectionClosed(Connection connection, int reason);
}

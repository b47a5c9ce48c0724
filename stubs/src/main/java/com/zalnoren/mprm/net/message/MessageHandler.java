/* Replacement of an outside API, written from its callers in this project (called members only). */
package com.zalnoren.mprm.net.message;

/** Receives the messages whose type is in its mprm.message.type service property. */
public interface MessageHandler {
  void processMessage(Connection connection, Message message, Packet packet);

  void openChannel(Connection connection, Channel channel);
}

/* Replacement of an outside API, written from its callers in this project (called members only). */
package com.zalnoren.mprm.net.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public interface Message {
  String getType();

  /** The body of a received message. */
  DataInputStream getInput();

  /** Where the body of a message being built is written. */
  DataOutputStream getOutput();
}

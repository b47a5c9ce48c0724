/* Replacement of an outside API, written from its callers in this project (called members only). */
package com.zalnoren.mprm.commands;

import com.zalnoren.util.io.Externalizable;

/** A command sent by the management side; its type picks the CommandInterpreter that runs it. */
public interface Command extends Externalizable {
  String getType();
}

/* Replacement of an outside API, written from its callers in this project (called members only). */
package com.zalnoren.util.pcommands;

import java.io.PrintStream;

/** A group of console commands, registered as a service with the group and description properties. */
public interface PluggableCommands {
  CommandInfo[] getCommandsInfo();
  String getGroupHelpMessage();
  String getGroupName();
  void executeCommand(String cmdName, String[] arguments, PrintStream out);
}

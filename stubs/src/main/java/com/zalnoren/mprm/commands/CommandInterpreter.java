/* Replacement of an outside API, written from its callers in this project (called members only). */
package com.zalnoren.mprm.commands;

/**
 * Runs the commands of one type; registered as a service with the property command.type. The
 * management agent reads a command into createCommand()'s object and returns execute's result.
 */
public interface CommandInterpreter {
  String COMMAND_TYPE = "command.type";

  Command createCommand();

  Object execute(Command command) throws Exception;
}

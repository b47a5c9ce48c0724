/* Replacement of an outside API, written from its callers in this project (called members only). */
package com.zalnoren.util.pcommands;

/** Names (the first is the main one), help text and argument names of a console command. */
public class CommandInfo {
  public final String[] names;
  public final String help;
  public final String[] args;

  public CommandInfo(String[] names, String help, String[] args) {
    this.names = names;
    this.help = help;
    this.args = args;
  }
}

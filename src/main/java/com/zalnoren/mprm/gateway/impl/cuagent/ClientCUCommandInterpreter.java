/*
 * Runs the ClientCUCommands sent by the management side: registered as the CommandInterpreter of
 * their type, it invokes each command's action on the CU admin and returns the result.
 */
package com.zalnoren.mprm.gateway.impl.cuagent;

import com.zalnoren.mprm.commands.Command;
import com.zalnoren.mprm.commands.CommandInterpreter;
import com.zalnoren.mprm.data.clientcu.ClientCUCommand;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.ServiceRegistration;

class ClientCUCommandInterpreter implements CommandInterpreter {

  private final Agent agent;
  private final ServiceRegistration sReg;

  ClientCUCommandInterpreter(Agent agent) {
    this.agent = agent;
    Dictionary props = new Hashtable();
    props.put(COMMAND_TYPE, ClientCUCommand.TYPE);
    sReg = agent.getBC().registerService(CommandInterpreter.class.getName(), this, props);
  }

  public Command createCommand() {
    return new ClientCUCommand();
  }

  public Object execute(Command command) throws Exception {
    ClientCUCommand cmd = (ClientCUCommand) command;
    if (agent.isDebugOn("CUAGENT", 4)) {
      agent.debug("CUAGENT", "Execute command: " + cmd);
    }
    return agent.getCUAdmin().invokeAction(cmd.getCuType(), cmd.getCuId(), cmd.getActionId(), cmd.getActionArgs());
  }

  void down() {
    sReg.unregister();
  }
}

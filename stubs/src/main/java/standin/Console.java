/*
 * Stand-in for the platform's PluggableCommands console: reads lines from stdin and runs
 * "<group> <command> <args>" on the registered command group of that name; "help" lists them and
 * "exit" ends the console.
 */
package standin;

import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Arrays;

import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

public class Console {
  private final ServiceTracker<PluggableCommands, PluggableCommands> groups;

  Console(BundleContext bc) {
    groups = new ServiceTracker<>(bc, PluggableCommands.class, null);
    groups.open();
  }

  /** A console argument as a value: null, an integer, a boolean, or else the text. */
  static Object parse(String s) {
    if (s.equals("null")) {
      return null;
    }
    if (s.equals("true") || s.equals("false")) {
      return Boolean.valueOf(s);
    }
    try {
      return Integer.valueOf(s);
    } catch (NumberFormatException e) {
      return s;
    }
  }

  void run(PrintStream out) throws IOException {
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    out.println("Type help for the commands, exit to stop.");
    for (String line; (line = in.readLine()) != null && !line.trim().equals("exit");) {
      execute(line, out);
    }
  }

  void execute(String line, PrintStream out) {
    String[] words = line.trim().split("\\s+");
    if (words[0].isEmpty()) {
      return;
    }
    Object[] services = groups.getServices();
    for (Object s : services == null ? new Object[0] : services) {
      PluggableCommands group = (PluggableCommands) s;
      if (words[0].equals("help")) {
        out.println(group.getGroupName() + ": " + group.getGroupHelpMessage());
        for (CommandInfo info : group.getCommandsInfo()) {
          out.println("  " + Arrays.toString(info.names) + " " + Arrays.toString(info.args) + " " + info.help);
        }
      } else if (group.getGroupName().equals(words[0])) {
        try {
          group.executeCommand(words.length > 1 ? words[1] : "", Arrays.copyOfRange(words, Math.min(2, words.length), words.length), out);
        } catch (Exception e) {
          out.println("Error: " + e);
        }
        return;
      }
    }
    if (!words[0].equals("help")) {
      out.println("Unknown command group: " + words[0]);
    }
  }
}

/*
 * Stand-in for the gateway's start: embeds Apache Felix, exports the outside API packages from
 * the class path, registers the platform services, the stand-in devices, the console commands
 * and the management agent, then installs and starts the agent bundle. The console on stdin runs
 * until "exit", which stops the framework (and so Agent.stop).
 * Properties: cuagent.bundle (the bundle jar), cuagent.data (the data folder).
 */
package standin;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

public class Launcher {
  static final String PACKAGES = String.join(",",
    "org.mbs.services.cu", "org.mbs.services.cu.async", "org.mbs.services.cu.async.spi", "org.mbs.services.cu.spi",
    "org.mbs.services.metatype", "com.zalnoren.util.hash", "com.zalnoren.util.pool", "com.zalnoren.util.timer",
    "com.zalnoren.util.threadpool", "com.zalnoren.util.io", "com.zalnoren.util.ref", "com.zalnoren.util.pcommands",
    "com.zalnoren.mbs.services.db", "com.zalnoren.mprm.common", "com.zalnoren.mprm.net.message",
    "com.zalnoren.mprm.util.externalizable", "com.zalnoren.mprm.util.metatype", "com.zalnoren.mprm.commands",
    "com.zalnoren.mprm.debug", "com.zalnoren.mprm.gateway.agent", "org.osgi.service.metatype;version=1.4.0");

  private Framework framework;
  private Platform platform;
  private Bundle agent;
  private ManagementAgent management;

  /** Starts the framework with the stand-ins and the agent bundle at the given location. */
  public Bundle start(String bundleLocation, File dataDir) throws Exception {
    Map<String, String> config = new HashMap<>();
    config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, PACKAGES);
    config.put(Constants.FRAMEWORK_STORAGE, new File(dataDir, "felix-cache").getPath());
    config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
    framework = new FrameworkFactory().newFramework(config);
    framework.start();
    BundleContext bc = framework.getBundleContext();
    platform = new Platform(dataDir);
    bc.registerService(new String[] {"com.zalnoren.util.threadpool.ThreadPoolManager", "com.zalnoren.util.timer.Timer",
      "com.zalnoren.mbs.services.db.DBManager", "org.mbs.services.metatype.MetaDataManager"}, platform, null);
    bc.registerService("com.zalnoren.util.pcommands.PluggableCommands", new Devices(bc, platform), null);
    bc.registerService("com.zalnoren.util.pcommands.PluggableCommands", new AdminCommands(bc, System.out), null);
    agent = bc.installBundle(bundleLocation);
    agent.start();
    management = new ManagementAgent(bc);
    bc.registerService("com.zalnoren.util.pcommands.PluggableCommands", management, null);
    return agent;
  }

  public void stop() throws Exception {
    management.close();
    framework.stop();
    framework.waitForStop(30000);
    platform.close();
  }

  public static void main(String[] args) throws Exception {
    Launcher launcher = new Launcher();
    File jar = new File(System.getProperty("cuagent.bundle", "bundle/target/cuagent.jar"));
    launcher.start(jar.toURI().toString(), new File(System.getProperty("cuagent.data", "data")));
    new Console(launcher.framework.getBundleContext()).run(System.out);
    launcher.stop();
    System.exit(0);
  }
}

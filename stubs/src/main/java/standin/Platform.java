/*
 * Stand-in for the gateway platform services that the agent bundle uses: a thread pool, a timer,
 * a file-backed database manager and a metatype manager over the stand-in devices' metatype XML.
 */
package standin;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.mprm.util.metatype.MetaTypeProviderInfo;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.mbs.services.metatype.MetaDataManager;
import org.mbs.services.metatype.MetaTypeProviderExtern;

public class Platform implements ThreadPoolManager, Timer, DBManager, MetaDataManager {
  private final ExecutorService pool = Executors.newCachedThreadPool();
  private final ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor();
  private final Map<List<Object>, ScheduledFuture<?>> timers = new HashMap<>();
  private final Map<String, DB> dbs = new HashMap<>();
  private final File dataDir;
  /** Metatype versions by CU type, as the devices register them. */
  final Map<String, String> versions = new HashMap<>();

  Platform(File dataDir) {
    this.dataDir = dataDir;
  }

  void close() {
    pool.shutdownNow();
    ticker.shutdownNow();
  }

  public void execute(Runnable job, String name) {
    pool.execute(() -> {
      Thread.currentThread().setName(name);
      job.run();
    });
  }

  public synchronized void addNotifyListener(TimerListener listener, int priority, int repeat, long period, int event) {
    removeListener(listener, event);
    Runnable tick = () -> listener.timer(event);
    timers.put(java.util.Arrays.asList(listener, event), repeat == 1
        ? ticker.scheduleAtFixedRate(tick, period, period, TimeUnit.MILLISECONDS)
        : ticker.schedule(tick, period, TimeUnit.MILLISECONDS));
  }

  public synchronized void removeListener(TimerListener listener, int event) {
    ScheduledFuture<?> f = timers.remove(java.util.Arrays.asList(listener, event));
    if (f != null) {
      f.cancel(false);
    }
  }

  public synchronized DB getCustomDB(String name) throws IOException {
    DB db = dbs.get(name);
    if (db == null) {
      db = new DB(new File(dataDir, name + ".db"));
      dbs.put(name, db);
    }
    return db;
  }

  public MetaTypeProviderExtern getMetaTypeProvider(String id, boolean create) {
    URL xml = getMetaTypeProviderResource(id);
    if (xml == null) {
      return null;
    }
    try (InputStream in = xml.openStream()) {
      return new MetaTypeProviderInfo(in);
    } catch (Exception e) {
      throw new IllegalStateException("Bad metatype of " + id + ": " + e);
    }
  }

  public String getMetaTypeProviderVersion(String id) {
    return versions.get(id);
  }

  public URL getMetaTypeProviderResource(String id) {
    return id == null ? null : Platform.class.getResource("/metatype/" + id + ".xml");
  }

  /** The metatype resources are on the launcher's class path, served by the system bundle. */
  public long getProvidingBundle(String id) {
    return 0;
  }
}

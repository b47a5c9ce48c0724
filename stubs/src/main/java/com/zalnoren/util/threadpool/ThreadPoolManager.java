/* Replacement of an outside API, written from its callers in this project (called members only). */
package com.zalnoren.util.threadpool;

/** The platform's thread pool service. */
public interface ThreadPoolManager {
  void execute(Runnable job, String name);
}

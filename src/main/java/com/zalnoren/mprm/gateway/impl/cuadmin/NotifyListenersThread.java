/*
 * Delivers the admin's events to the async listeners on one thread, in the order they were
 * reported. Each event is queued as pooled EventData and given back to the pool once delivered.
 */
package com.zalnoren.mprm.gateway.impl.cuadmin;

import java.util.Dictionary;

class NotifyListenersThread extends Thread {

  private final EventDataPool eventDataPool;
  private final ListenersTracker cuListenersTracker;
  private final ListenersTracker svListenersTracker;
  private final ListenersTracker hierarchyListenersTracker;
  /**
   * Filled by the add methods on the reporting threads and drained by run; every access is under
   * this object's monitor.
   */
  private final EventsList events = new EventsList();
  /**
   * Set in init before start, then cleared only inside synchronized close, which run reads under
   * the same monitor.
   */
  private boolean running;

  NotifyListenersThread(EventDataPool eventDataPool, ListenersTracker cuListenersTracker,
      ListenersTracker svListenersTracker, ListenersTracker hierarchyListenersTracker) {
    super("CU Admin - Notify Listeners Thread");
    // As a daemon the thread cannot keep the JVM alive if close is never called.
    setDaemon(true);
    this.eventDataPool = eventDataPool;
    this.cuListenersTracker = cuListenersTracker;
    this.svListenersTracker = svListenersTracker;
    this.hierarchyListenersTracker = hierarchyListenersTracker;
  }

  void init() {
    // Must be set before start, or run would see false and return at once.
    running = true;
    start();
  }

  /** Stops the thread after the event being delivered; events still queued are dropped. */
  void close() {
    synchronized (this) {
      running = false;
      // Wakes run out of wait so that it sees running cleared.
      notifyAll();
    }
    // A close called from this thread, for example by a listener, would wait on itself forever, so
    // the join is skipped.
    if (Thread.currentThread() != this) {
      try {
        join();
      } catch (InterruptedException e) {
        // If the caller is interrupted while waiting, this notify thread is interrupted instead of
        // joined, which ends run if it is waiting.
        interrupt();
      }
    }
  }

  void addCUEvent(int eventType, String type, String id, long ts) {
    add(eventDataPool.getEventData(eventType, type, id, ts));
  }

  void addHierachyEvent(int eventType, String subType, String subId, String type, String id, long ts) {
    add(eventDataPool.getEventData(eventType, subType, subId, type, id, ts));
  }

  void addSVEvent(String cuType, String cuId, String varId, Object value, long ts) {
    add(eventDataPool.getEventData(cuType, cuId, varId, value, ts));
  }

  void addSVEvent(String cuType, String cuId, Dictionary values, long ts) {
    add(eventDataPool.getEventData(cuType, cuId, values, ts));
  }

  private synchronized void add(EventData eventData) {
    events.addLast(eventData);
    // Wakes run if it is waiting on an empty queue.
    notifyAll();
  }

  public void run() {
    while (true) {
      EventData eventData;
      synchronized (this) {
        // Looping rather than waiting once makes a spurious or unrelated wakeup go back to
        // waiting.
        while (running && events.isEmpty()) {
          try {
            wait();
          } catch (InterruptedException e) {
            return;
          }
        }
        // Checked before removing, so a closed thread returns even with events still queued.
        if (!running) {
          return;
        }
        // Only the removal is locked, and delivery below runs outside the monitor, so slow
        // listeners do not block the add methods.
        eventData = events.removeFirst();
      }
      // SV_EVENT goes to the state variable trackers and CU_EVENT to the unit trackers; any other
      // type is taken as a hierarchy event.
      ListenersTracker tracker = eventData.getType() == EventData.SV_EVENT ? svListenersTracker
          : eventData.getType() == EventData.CU_EVENT ? cuListenersTracker : hierarchyListenersTracker;
      tracker.notifyAsyncListeners(eventData);
      // The event goes back to the pool only after notifyAsyncListeners has returned.
      eventDataPool.releaseEventData(eventData);
    }
  }
}

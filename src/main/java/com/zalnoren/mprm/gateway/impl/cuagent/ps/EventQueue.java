/*
 * Keeps an ordered event queue spread over three stores: an in-memory list of online-only events,
 * an in-memory staging list, and a ring of numbered slots in the DB that a background task fills
 * from the staging list. Every event takes its timestamp from one increasing counter, and
 * peekEvents uses those timestamps to merge the online-only list with the DB ring and the staging
 * list in order; removeLastPeeked then drops exactly what the last peek consumed. Subclasses
 * supply the DB, the empty objects used to read stored data, and the asynchronous executor. Ring
 * bounds and positions are loaded lazily by initDBQueue and stored as packed longs; the ring grows
 * when needed and may shrink after a quiet period. Most methods lock the instance, and the writer
 * task uses the active flag with wait/notifyAll so that only one task writes at a time.
 */
package com.zalnoren.mprm.gateway.impl.cuagent.ps;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mprm.data.clientcu.spi.CUEventInfo;
import com.zalnoren.mprm.gateway.impl.cuagent.Debug;
import com.zalnoren.util.io.Externalizable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * queue is stored in the db using following directory
 * structure:
 * 
 * eventQ
 *  +--- size: longval (qStart and qEnd)
 *  +--- pos: longval (first and next)
 *  +--- 0
 *  |     +--searchKey: intval
 *  |     +--data: objectval
 *  |     +--timestamp: longval
 *  +--- 1
 *        +--searchKey: intval
 *        +--data: objectval
 *        +--timestamp: longval
 */
public abstract class EventQueue implements Storage {
  public static final String CAT = "CUAGENT.EVENT_QUEUE";

  private static final String EVENT_QUEUE = "eventQ";

  private static final String EVENT_SEARCH_KEY = "searchKey";

  private static final String EVENT_DATA = "data";

  private static final String EVENT_TIMESTAMP = "timestamp";

  /**
   * DB path of a long that packs qStart into the high 32 bits and qEnd into the low 32 bits.
   */
  private static final String[] EVENT_QUEUE_SIZE = new String[] { EVENT_QUEUE, "size" };

  /**
   * DB path of a long that packs first into the high 32 bits and next into the low 32 bits,
   * written by setPos and read by getPos.
   */
  private static final String[] EVENT_QUEUE_POS = new String[] { EVENT_QUEUE,
      "pos" };

  /**
   * Initial ring size and the lower bound for shrinking, from a system property with a default of
   * 256.
   */
  private static final int MIN_QSIZE = Integer.getInteger(
      "mprm.ccu.minQueueSize", 256).intValue();

  /**
   * Cap on eventCount, which counts all three stores; addEvent drops any event that arrives once
   * the cap is reached.
   */
  private static final int MAX_QSIZE = Integer.getInteger(
      "mprm.ccu.maxQueueSize", 10240).intValue();

  /**
   * When set, positions never wrap in incrementPos, ensureSpace and the size-reducing part of
   * shrikIfPossible do nothing, and removed slots are deleted from the DB.
   */
  private static final boolean NO_0_BOUND = Boolean
      .getBoolean("mprm.ccu.no0Bound");

  /**
   * Growth multiplier for the ring; with the defaults a ring ending at 256 grows to end at 384.
   */
  private static final double EXPAND_FACTOR = Double.valueOf(System
      .getProperty("mprm.ccu.expandFactor", "1.5")).doubleValue();

  /**
   * Fill fraction of qEnd that triggers growth in place when first sits at qStart; with qEnd 256
   * the limit is 166.4, so a ring holding 167 entries grows before the next write.
   */
  private static final double EXPAND_THRESHOLD = Double.valueOf(System
      .getProperty("mprm.ccu.expandThreshold", "0.65")).doubleValue();

  /**
   * Divisor applied to the current ring size to get the shrink target in shrikIfPossible, so a ring
   * grown to 384 shrinks back to 256 with the defaults; the target is never below MIN_QSIZE.
   */
  private static final double SHRINK_FACTOR = Double.valueOf(System
      .getProperty("mprm.ccu.srinkFactor", "1.5")).doubleValue();

  /**
   * Fill fraction above which addEvent0 records a new lastPeak; for a ring of 256 slots that means
   * more than 128 entries.
   */
  private static final double SHRINK_THRESHOLD = Double.valueOf(System
      .getProperty("mprm.ccu.shrinkThreshold", "0.5")).doubleValue();

  /**
   * Milliseconds that must pass after lastPeak before shrinking is tried; the default, 3600000, is
   * one hour.
   */
  private static final long SHRINK_TIMEOUT = Long.valueOf(
      System.getProperty("mprm.ccu.shrinkTimeoutMS", "3600000"), 10)
      .longValue();

  /**
   * DB node that holds the old ring while ensureSpace copies the entries into a new layout.
   */
  private static final String EVENT_QUEUE_SWAP = "eventQSwap";

  /**
   * Child written once the swap node holds the complete old ring; initDBQueue restores the swap
   * only when the marker is present and discards it otherwise.
   */
  private static final String EVENT_QUEUE_SWAP_MARKER = "eventQSwapMarker";

  /**
   * Online-only events are kept in memory unless this property is set; when it is set, they go
   * through the staging list and the DB like other events.
   */
  private static final boolean USE_ONLINE_ONLY_EVENT_QUEUE = !Boolean
      .getBoolean("mprm.ccu.dontUseOnlineOnlyEventQueue");

  /**
   * Slot range [qStart, qEnd) of the ring; qStart == qEnd means the state has not been loaded yet,
   * which initDBQueue tests.
   */
  private int qStart, qEnd;

  /**
   * first is the slot of the oldest stored event, or -1 when the DB part is empty; next is the
   * slot the next write goes to.
   */
  private int first = -1, next;

  /**
   * Time of the last write that left the ring more than SHRINK_THRESHOLD full; shrinking waits
   * SHRINK_TIMEOUT after it.
   */
  private long lastPeak = 0;

  protected final Debug debug;

  /**
   * Called again at each DB step rather than cached, and may throw an IOException.
   */
  protected abstract DB db() throws IOException;

  public EventQueue(Debug debug) {
    this.debug = debug;
  }

  /**
   * Falls back to "N/A" for the DB part when db() throws, so the string can still be built.
   */
  public String toString() {
    try {
      return "qStart = " + qStart + ", qEnd = " + qEnd + ", first = " + first
          + ", next = " + next + ", db = " + db() + ", tempEQ: "
          + tempEventQueue + ", eqOnlineOnly: " + eventQueueOnlineOnly;
    } catch (IOException ioe) {
      return "qStart = " + qStart + ", qEnd = " + qEnd + ", first = " + first
          + ", next = " + next + ", db = N/A, " + "tempEQ: " + tempEventQueue
          + ", eqOnlineOnly: " + eventQueueOnlineOnly;
    }
  }

  /**
   * creates an object which can be filled from the db
   */
  protected abstract Externalizable emptyObject();

  /**
   * implementation must execute of the runnable asynchronously.
   */
  protected abstract void execute(Runnable task, String threadName);

  /**
   * Events waiting for the background task to write them into the DB, oldest first; they still
   * count in eventCount and can be peeked and invalidated.
   */
  private final List tempEventQueue = new LinkedList();

  /**
   * Online-only events held only in memory, oldest first; entries whose eventExtern is null have
   * been invalidated.
   */
  private final List eventQueueOnlineOnly = new LinkedList();

  /**
   * Number of events dropped because the queue was full; a warning is logged for every hundredth
   * one.
   */
  private int skippedEvents;

  /**
   * When set, each such warning is also printed to standard output.
   */
  private static final boolean DUMP_SKIPPED_EVENTS = Boolean
      .getBoolean("mprm.ccu.dumpSkippedEvents");

  /**
   * Number of DB slots and staging entries the last peekEvents call passed over, including entries
   * that yielded no event, so that removeLastPeeked drops exactly those.
   */
  private int lastPeeked;

  /**
   * Number of online-only entries the last peekEvents call passed over, including invalidated
   * ones.
   */
  private int lastPeekedOnlineOnly;

  /**
   * adds new event to the queue. Online only events are kept in memory,
   * others are written into the db asynchronously.
   * 
   * @param onlineOnly
   *            whether the event is kept only in memory
   */
  public synchronized void addEvent(int searchKey, Object eventExtern,
      boolean onlineOnly) throws IOException {
    if (eventCount() >= MAX_QSIZE) {
      // Logs on the 1st, 101st, 201st and later dropped events, because the counter is tested
      // before it is incremented.
      if (skippedEvents % 100 == 0) {
        debug.warn(CAT, " (" + hashCode() + ") Skip events, queue is full ("
            + eventCount() + ")!");
        if (DUMP_SKIPPED_EVENTS) {
          System.out.println("[EVENT QUEUE] (" + hashCode()
              + ") Skip events, queue is full (" + eventCount() + ")!");
        }
      }
      skippedEvents++;
      // setSyncId is called only when the sync id is not already "-skipped-", so repeated drops do
      // not rewrite it.
      if (!"-skipped-".equals(getSyncId())) {
        setSyncId("-null-", "-skipped-");
      }
      return;
    }

    // Must run before a DelayedEvent is created, because it seeds the timestamp counter from the
    // events already stored.
    initDBQueue();
    if (onlineOnly && USE_ONLINE_ONLY_EVENT_QUEUE) {
      eventQueueOnlineOnly.add(new DelayedEvent(searchKey, eventExtern));
    } else {
      tempEventQueue.add(new DelayedEvent(searchKey, eventExtern));
      // A negative wait means the flush task returns at once if another writer is active, since
      // that writer keeps draining the staging list.
      flushEventsIntoDB(-1);
    }
  }

  /**
   * Starts a background task that drains the staging list into the DB. No task is started while a
   * writer is active and events are queued, because the active writer loops until the list is
   * empty. wait sets what a task does if it finds another writer active: below 0 it returns, 0 it
   * waits until that writer finishes, above 0 it waits up to that many milliseconds and logs a
   * warning if the writer is still active.
   */
  protected void flushEventsIntoDB(final long wait) {
    debug.debug(CAT, " flushEventsIntoDB");
    if (eventCount() != 0 && active) {
      if (debug.isDebugOn(CAT, 4)) {
        debug.debug(CAT, "Don't start async task: size: " + eventCount()
            + ", active: " + active);
      }
      return;
    }

    debug.debug(CAT, "   launch execute");
    execute(new Runnable() {
      public void run() {
        debug.debug(CAT, "   flushEventsIntoDB -> task started async");
        // Each pass claims the writer role and drains the list; after the role is released, the
        // loop runs again so that entries added meanwhile, or left after an error, are picked up.
        for (;;) {
          // first, check should we perform actual add or not
          synchronized (EventQueue.this) {
            debug.debug(CAT, "     flushEventsIntoDB: lock got");

            if (tempEventQueue.isEmpty()) {
              debug.debug(CAT, "     queue is empty, return");
              break;
            }

            if (active) {
              if (wait < 0) {
                debug.debug(CAT, "     has active, return");
              } else if (wait != 0) {
                long now = System.currentTimeMillis();
                long thres = wait + now;

                // The deadline is rechecked after every wake-up, because notifyAll or a spurious
                // wake-up can end the wait early.
                while (active) {
                  long diff = thres - System.currentTimeMillis();
                  if (diff <= 0)
                    break;

                  try {
                    EventQueue.this.wait(diff + 20);
                  } catch (InterruptedException ie) {
                    // go on
                  }
                }

                if (!active) {
                  debug.debug(CAT, "     data flushed by other thread, return");
                  return;
                }

                debug.warn(CAT,
                    "     may have failed to flush data into db in reasonable time!");
              } else {
                // wait == 0
                while (active) {
                  try {
                    EventQueue.this.wait();
                  } catch (InterruptedException ie) {
                    // go on
                  }
                }

                debug.debug(CAT, "     data flushed by other thread, return");
              }

              return;
            }

            // here, must say, "we are active now"
            active = true;
          }

          debug.debug(CAT, "     writing events into db");

          try {
            // One event is moved per lock hold so that other callers can interleave. Writing it and
            // taking it off the staging list happen under the same lock, so a peek never sees it
            // in both places or in neither; a failed write leaves it staged.
            for (;;) {
              synchronized (EventQueue.this) {
                if (tempEventQueue.isEmpty()) {
                  break;
                }

                DelayedEvent s = (DelayedEvent) tempEventQueue.get(0);
                addEvent0(s.searchKey, s.eventExtern, s.timestamp);
                tempEventQueue.remove(0);
              }
            }
          } catch (IOException ioe) {
            // The error is logged and the finally block releases the writer role; the task ends,
            // and the events still staged are written by the next flush.
            debug.error(CAT, ioe);
            return;
          } finally {
            debug.debug(CAT, "     events written into db");

            synchronized (EventQueue.this) {
              active = false;

              // Wakes flush tasks that are waiting, with wait of 0 or more, for this writer to
              // finish.
              EventQueue.this.notifyAll();
            }
          }
        }
      }
    }, "CU Agent - Event Persist Thread");
  }

  /**
   * Writes one event into slot next, keeping its original timestamp, and then advances next. The
   * slot gets three children, searchKey, data and timestamp, which both iterators read back.
   */
  private synchronized void addEvent0(int searchKey, Object eventExtern,
      long timestamp) throws IOException {
    if (debug.isDebugOn(CAT, 4)) {
      debug.debug(CAT, "     addEvent0: " + searchKey + ", " + eventExtern);
    }

    initDBQueue();

    // ensureSpace may copy the entries to new slots and change first and next.
    ensureSpace();

    // ensuring space could change first and next, so the path is built after it
    String[] path = new String[] { EVENT_QUEUE, String.valueOf(next),
        EVENT_SEARCH_KEY };
    db().setValue(path, searchKey);

    path[path.length - 1] = EVENT_DATA;
    // A non-null event is stored with type code 20 and a null one with type code 0; ensureSpace
    // and invalidate use the same codes.
    if (eventExtern != null) {
      db().setValue(path, eventExtern, (byte) 20);
    } else {
      db().setValue(path, null, (byte) 0);
    }

    path[path.length - 1] = EVENT_TIMESTAMP;
    db().setValue(path, timestamp);

    // make 'first' point to current first elem (first in a sense,
    // that just i had been put there first)
    if (first == -1)
      first = qStart;

    // Wraps to qStart when the end is reached, unless NO_0_BOUND is set; for example, with a ring
    // of 0 to 256, 255 becomes 0.
    next = incrementPos(next);

    // A high fill level moves lastPeak forward, which postpones shrinking by SHRINK_TIMEOUT.
    if (!NO_0_BOUND && entryCount() > (int) ((qEnd - qStart) * SHRINK_THRESHOLD)) {
      lastPeak = System.currentTimeMillis();
    }

    // Positions are saved after every write so that a reload resumes at the same slots.
    setPos();
  }

  /**
   * peeks for the maxCount events from queue. These events may be removed with
   * removeLastPeeked() method call.
   */
  public synchronized List peekEvents(int maxCount) throws IOException {
    // Merges the stores by timestamp: for each online-only event, oldest first, the stored events
    // not newer than it come first. For example, with online timestamps {5} and DB timestamps {3,
    // 7}, the result is 3, 5, 7, with lastPeeked 2 and lastPeekedOnlineOnly 1. The counters are
    // reset here, so only the latest peek can be removed.
    initDBQueue();

    lastPeeked = 0;
    lastPeekedOnlineOnly = 0;

    List eventList = new ArrayList();
    int peeked = 0;
    // Reads the DB ring from first and then the staging list, counting every entry it passes in
    // lastPeeked.
    PeekDBEventQueueIterator db = new PeekDBEventQueueIterator();
    for (int i = 0; peeked < maxCount && i < eventQueueOnlineOnly.size(); i++) {
      DelayedEvent eos = (DelayedEvent) eventQueueOnlineOnly.get(i);
      // A null event was invalidated; it is not returned but is counted, so that removeLastPeeked
      // still drops it.
      if (eos.eventExtern != null) {
        // check whether db has something older
        DelayedEvent osdb = null;

        while (peeked < maxCount
            && (osdb = db.next(eos.timestamp)) != null) {
          eventList.add(osdb.eventExtern);

          peeked++;
        }

        if (peeked < maxCount) {
          eventList.add(eos.eventExtern);

          peeked++;
          lastPeekedOnlineOnly++;
        }
      } else {
        lastPeekedOnlineOnly++;
      }
    }

    DelayedEvent eos = null;

    // Events newer than every online-only event are added last, until maxCount is reached.
    while (peeked < maxCount && (eos = db.next(Long.MAX_VALUE)) != null) {
      eventList.add(eos.eventExtern);

      peeked++;
    }

    return eventList;
  }

  /**
   * removes last peeked events
   */
  public synchronized void removeLastPeeked() throws IOException {
    // Drops the lastPeeked entries from the front of the DB ring first and takes any remainder
    // from the front of the staging list, matching the order in which peekEvents read them; then
    // the online-only entries are dropped.
    initDBQueue();

    if (lastPeeked != 0) {
      int cnt = lastPeeked;
      if (eventCount() - eventQueueOnlineOnly.size() < cnt) {
        throw new IllegalStateException("No so many (" + cnt
            + ") elements to remove: " + 0 + " available in db!");
      }

      int availableInDB = sizeInDB();

      // For example, with 3 events in the DB, 4 staged and cnt 5, three are dropped from the DB
      // and two from the staging list.
      int toRmFromDB = Math.min(cnt, availableInDB);

      if (first != -1) {
        // is deleting the elements from db required?
        // if yes, then do it.
        if (first < next) {
          // Slots are deleted only in NO_0_BOUND mode; in ring mode they stay and are overwritten
          // later.
          if (NO_0_BOUND) {
            String[] path = new String[] { EVENT_QUEUE, null };
            for (int i = (first + toRmFromDB); i-- > first;) {
              path[path.length - 1] = String.valueOf(i);
              db().delete(path);
            }
          }

          first += toRmFromDB;
        } else {
          // The entries wrap: tillEnd is the number of slots from first up to qEnd. For example,
          // with a ring of 0 to 256, first 250, next 10 and 8 to remove, tillEnd is 6 and first
          // becomes 8 - 6 + 0 = 2.
          int tillEnd = qEnd - first;

          if (toRmFromDB <= tillEnd) {
            first += toRmFromDB;
            if (first == qEnd) {
              first = qStart;
            }
            // old entries stay in db and are overwritten later
          } else {
            if ((toRmFromDB - tillEnd + qStart) > next) {
              throw new IllegalStateException("No so many (" + toRmFromDB
                  + ") elements to remove: " + (tillEnd + next)
                  + " available in db!");
            }

            // old entries stay in db and are overwritten later
            first = (toRmFromDB - tillEnd + qStart);
          }
        }
      }
      // - remove the rest from tempEventQueue

      for (int i = toRmFromDB; i < cnt; i++) {
        tempEventQueue.remove(0);
      }

      lastPeeked = 0;

      // correct first, next
      if (first == next) {
        first = -1;
        next = qStart;
      }

      setPos();
    }

    if (eventQueueOnlineOnly.size() < lastPeekedOnlineOnly) {
      throw new IllegalStateException("No so many (" + lastPeekedOnlineOnly
          + ") elements to remove: " + eventQueueOnlineOnly.size()
          + " available in eventQueueOnlineOnly!");
    }

    for (int i = lastPeekedOnlineOnly; i-- > 0;) {
      eventQueueOnlineOnly.remove(0);
    }

    lastPeekedOnlineOnly = 0;

    // Shrinking is tried after every removal and does nothing unless its conditions hold.
    shrikIfPossible();
  }

  /**
   * Counts all three stores. The state is loaded first, and an IOException becomes an
   * IllegalStateException because this method declares none.
   */
  public synchronized int eventCount() {
    try {
      initDBQueue();
    } catch (IOException ioe) {
      debug.debug(CAT, "Failed to init queue!", ioe);
      throw new IllegalStateException(ioe.toString());
    }

    return sizeInDB() + tempEventQueue.size() + eventQueueOnlineOnly.size();
  }

  /**
   * Drops only the in-memory online-only events; the DB and staging entries stay. A peek made
   * before no longer covers any online-only entry.
   */
  public synchronized void clearOnlineOnlyEvents() {
    eventQueueOnlineOnly.clear();
    lastPeekedOnlineOnly = 0;
  }

  /**
   * Number of events between first and next in the ring. For example, with a ring of 0 to 256,
   * first 250 and next 10, the count is 6 + 10 = 16. When first equals next and first is set, this
   * counts a full ring.
   */
  private synchronized int sizeInDB() {
    if (first == -1) {
      return 0;
    }

    if (first < next) {
      return next - first;
    }

    return (qEnd - first + next - qStart);
  }

  /**
   * remove all events from the queue
   */
  public synchronized void removeAllEvents() throws IOException {
    // qStart and qEnd are set equal, so the next access runs initDBQueue again and creates a new
    // ring of MIN_QSIZE slots.
    db().delete(new String[] { EVENT_QUEUE });

    qStart = qEnd = 0;
    first = -1;
    next = qStart;
    lastPeak = 0;

    tempEventQueue.clear();
    eventQueueOnlineOnly.clear();
  }

  /** invalidates "last" event in queue, matching the search key */
  public synchronized void invalidateLastMatchingEvent(int searchKey,
      Object event) throws IOException {
    // Invalidates only the newest event whose search key matches and that match() accepts, by
    // setting its data to null; the entry stays in place. The iterator walks the staging list and
    // then the DB ring from newest to oldest, so the stores are searched newest first overall.
    initDBQueue();

    /*
     * walks the online only events from the newest one; before each of them,
     * the newer events from the temp queue and the db are checked
     */
    InvalidatingDBEventQueueIterator db = new InvalidatingDBEventQueueIterator();

    for (int i = eventQueueOnlineOnly.size(); i-- > 0;) {
      DelayedEvent eos = (DelayedEvent) eventQueueOnlineOnly.get(i);

      // Checks stored events whose timestamp is at least this online event's timestamp, that is,
      // events newer than it.
      for (DelayedEvent elem = null; (elem = db.next(eos.timestamp)) != null;) {
        if (searchKey == elem.searchKey && match(elem.eventExtern, event)) {
          db.invalidate();
          return;
        }
      }

      // invalidates "last" event
      if (searchKey == eos.searchKey && eos.eventExtern != null && match(eos.eventExtern, event)) {
        if (debug.isDebugOn(CAT, 4)) {
          debug.debug(CAT, " > event invalidate (from online only queue): "
              + ((DelayedEvent) eventQueueOnlineOnly.get(i)).eventExtern);
        }

        ((DelayedEvent) eventQueueOnlineOnly.get(i)).eventExtern = null;
        return;
      }
    }

    // No online-only event matched, so the older stored events are searched.
    for (DelayedEvent elem = null; (elem = db.next(Long.MIN_VALUE)) != null;) {
      if (searchKey == elem.searchKey && match(elem.eventExtern, event)) {
        db.invalidate();
        return;
      }
    }
  }

  /**
   * Overridable hook; the default delegates to match0.
   */
  protected boolean match(Object previouEvent0, Object event0) {
    return match0(previouEvent0, event0);
  }

  /**
   * Decides whether an earlier event is covered by a newer one. Both arguments are cast to
   * CUEventInfo, so any other type throws a ClassCastException. Type events match an earlier
   * type event with the same CU type; CU_VAR_CHANGED matches only an earlier CU_VAR_CHANGED with
   * the same CU type, CU id and var id; other types never match.
   */
  static boolean match0(Object previouEvent0, Object event0) {
    CUEventInfo previouEvent = (CUEventInfo) previouEvent0;
    CUEventInfo event = (CUEventInfo) event0;

    switch (event.getEventType()) {
    case CUEventInfo.CU_TYPE_APPEARED:
    case CUEventInfo.CU_TYPE_DISAPPEARED:
      return ((previouEvent.getEventType() == CUEventInfo.CU_TYPE_APPEARED || previouEvent
          .getEventType() == CUEventInfo.CU_TYPE_DISAPPEARED) && previouEvent
          .getCUType().equals(event.getCUType()));

    // CU_ADDED and CU_REMOVED match an earlier event of any type with the same CU type and CU id.
    case CUEventInfo.CU_ADDED:
    case CUEventInfo.CU_REMOVED:
      return (previouEvent.getCUType().equals(event.getCUType()) && previouEvent
          .getCUId().equals(event.getCUId()));

    // CU_ATTACHED and CU_DETACHED also require an earlier CU_ATTACHED or CU_DETACHED and equal
    // parent type and parent id.
    case CUEventInfo.CU_ATTACHED:
    case CUEventInfo.CU_DETACHED:
      return ((previouEvent.getEventType() == CUEventInfo.CU_ATTACHED || previouEvent
          .getEventType() == CUEventInfo.CU_DETACHED)
          && previouEvent.getCUType().equals(event.getCUType())
          && previouEvent.getCUId().equals(event.getCUId())
          && previouEvent.getParentType().equals(event.getParentType()) && previouEvent
          .getParentId().equals(event.getParentId()));

    case CUEventInfo.CU_VAR_CHANGED:
      return (previouEvent.getEventType() == CUEventInfo.CU_VAR_CHANGED
          && previouEvent.getCUType().equals(event.getCUType())
          && previouEvent.getCUId().equals(event.getCUId()) && previouEvent
          .getVarId().equals(event.getVarId()));

    default:
      return false;
    }
  }

  /** loads the queue state from the db, if it is not loaded yet */
  private void initDBQueue() throws IOException {
    // Runs only while the state is not loaded. A marked swap node means the ring was being copied,
    // so the swap replaces the ring; an unmarked swap node is deleted.
    if (this.qEnd == qStart) {
      if (db().isPresent(new String[] { EVENT_QUEUE_SWAP })) {
        if (db().isPresent(
            new String[] { EVENT_QUEUE_SWAP, EVENT_QUEUE_SWAP_MARKER })) {
          db().delete(new String[] { EVENT_QUEUE });
          move(new String[] { EVENT_QUEUE_SWAP }, new String[] { EVENT_QUEUE });
        } else {
          db().delete(new String[] { EVENT_QUEUE_SWAP });
        }
      }

      if (db().isPresent(EVENT_QUEUE_SIZE)) {
        long l = db().getLongValue(EVENT_QUEUE_SIZE);
        // The high 32 bits give qStart and the low 32 bits give qEnd; for example, a stored 384
        // means qStart 0 and qEnd 384.
        qStart = (int) ((l >> 32) & 0xffffffff);
        qEnd = (int) ((l >> 0) & 0xffffffff);
        getPos();
      } else {
        // For a new ring, qStart keeps its current value, 0 unless changed, and the bounds and
        // positions are saved at once.
        qEnd = MIN_QSIZE;
        db().setValue(EVENT_QUEUE_SIZE,
            ((long) qStart << 32) | qEnd);
        setPos();
      }

      // Seeds the counter at one past the newest known timestamp: the newest staged event, or the
      // slot before next when nothing is staged, compared with the newest online-only event. With
      // all stores empty it becomes Long.MIN_VALUE.
      counter = Math.max(
          (tempEventQueue.isEmpty() ? (sizeInDB() == 0 ? Long.MIN_VALUE
              : 1 + db().getLongValue(
                  new String[] { EVENT_QUEUE,
                      String.valueOf(decrementPos(next)), EVENT_TIMESTAMP }))
              : 1 + ((DelayedEvent) tempEventQueue.get(tempEventQueue.size() - 1)).timestamp),
          eventQueueOnlineOnly.isEmpty() ? Long.MIN_VALUE
              : (1 + ((DelayedEvent) eventQueueOnlineOnly
                  .get(eventQueueOnlineOnly.size() - 1)).timestamp));
    }
  }

  /**
   * Called before each write into the ring. An empty DB part (first == -1) never triggers growth,
   * because neither condition can hold.
   */
  private void ensureSpace() throws IOException {
    if (NO_0_BOUND)
      return;

    /*
     * This function is called in context of flushEventsIntoDB -> addEvent0,
     * before the actual event being added.
     */
    if (next == first || ((first == qStart) && entryCount() > (qEnd * EXPAND_THRESHOLD))) {
      // The entries lie in one run from qStart, so only qEnd needs to move. If next had wrapped to
      // qStart, it is moved to the old qEnd so that the write goes to the first new slot.
      if (first == qStart) {
        if (next == qStart)
          next = qEnd;

        qEnd = qStart + (int) (qEnd * EXPAND_FACTOR);

        db().setValue(EVENT_QUEUE_SIZE,
            ((long) qStart << 32) | qEnd);
      } else {
        // copy the entries into a new, larger area starting at qStart

        // move queue to swap
        db().delete(new String[] { EVENT_QUEUE_SWAP });
        // Wrapped entries are compacted: the ring moves to the swap node, and the marker written
        // next makes initDBQueue restore from the swap if the copy is cut short.
        move(new String[] { EVENT_QUEUE }, new String[] { EVENT_QUEUE_SWAP });

        // mark swap as 'valid' with a 'marker'
        db().setValue(new String[] { EVENT_QUEUE_SWAP, EVENT_QUEUE_SWAP_MARKER },
            null, (byte) 0);

        // For example, with a ring of 0 to 256, first 100 and next 100 (full), reqSize is 384;
        // slots 100 to 255 and then 0 to 99 are copied to 0 to 255, first becomes 0, next becomes
        // 256 and qEnd becomes 384.
        int reqSize = (int) ((qEnd - qStart) * EXPAND_FACTOR);
        int oldQEnd = qEnd;
        qEnd = qStart;
        int newNext = qStart;
        int i = first;

        // A do-while runs at least once, so a full ring where first equals next is copied in full.
        do {
          try {
            Externalizable extern = emptyObject();
            String[] path = { EVENT_QUEUE_SWAP, String.valueOf(i), EVENT_DATA };
            db().getValue(path, extern);
            String[] path2 = { EVENT_QUEUE, String.valueOf(newNext), EVENT_DATA };
            db().setValue(path2, extern, (byte) 20);

            path[path.length - 1] = EVENT_SEARCH_KEY;
            path2[path2.length - 1] = EVENT_SEARCH_KEY;
            db().setValue(path2, db().getIntValue(path));

            path[path.length - 1] = EVENT_TIMESTAMP;
            path2[path2.length - 1] = EVENT_TIMESTAMP;
            db().setValue(path2, db().getLongValue(path));

            newNext++;
          } catch (IOException ioe) {
            throw ioe;
          } catch (Exception t) {
            // entry is skipped
          }

          i++;
          if (i == oldQEnd)
            i = qStart;
        } while (i != next);

        // finalize values for qEnd
        db().setValue(EVENT_QUEUE_SIZE,
            ((long) qStart << 32) | (qStart + reqSize));

        first = qStart;
        next = newNext;

        setPos();

        db().delete(new String[] { EVENT_QUEUE_SWAP });

        qEnd = qStart + reqSize;
      }
    }
  }

  /**
   * In NO_0_BOUND mode, only an empty DB part is handled, by resetting next to 0. Otherwise the
   * ring end is reduced only when SHRINK_TIMEOUT has passed since lastPeak, the entries do not
   * wrap, and the new end stays above next.
   */
  private void shrikIfPossible() throws IOException {
    if (NO_0_BOUND) {
      if (first == -1) {
        next = 0;
        setPos();
      }

      return;
    }

    if (System.currentTimeMillis() - lastPeak > SHRINK_TIMEOUT) {
      // here must do shrinkage, if possible

      if (first >= next) {
        return;
      }

      // shrink really
      int newQEnd = qStart
          + Math.max(MIN_QSIZE, (int) ((qEnd - qStart) / SHRINK_FACTOR));

      // Gives up unless the target is smaller than the current end and no stored slot would lie
      // past it.
      if (newQEnd >= qEnd || newQEnd <= next) {
        return;
      }

      db().setValue(EVENT_QUEUE_SIZE,
          ((long) qStart << 32) | newQEnd);
      int oldQEnd = qEnd;
      qEnd = newQEnd;

      String[] path = new String[] { EVENT_QUEUE, null };
      // The slots beyond the new end are deleted from the DB.
      for (int i = newQEnd; i < oldQEnd; i++) {
        path[path.length - 1] = String.valueOf(i);
        db().delete(path);
      }
    }
  }

  /**
   * first == -1 is stored as 0xFFFFFFFF in the high half, so a fresh ring saves first -1 and next
   * 0 as 0xFFFFFFFF00000000.
   */
  private void setPos() throws IOException {
    long pos = 0;
    pos |= next & 0xFFFFFFFFL;
    pos |= ((long) first & 0xFFFFFFFFL) << 32;
    db().setValue(EVENT_QUEUE_POS, pos);
  }

  private void getPos() throws IOException {
    long pos = db().getLongValue(EVENT_QUEUE_POS);
    // The arithmetic shift and int cast turn a stored high half of 0xFFFFFFFF back into -1.
    first = (int) (pos >> 32);
    next = (int) (pos & 0xFFFFFFFFL);
  }

  private int incrementPos(int pos) {
    if (++pos == qEnd && !NO_0_BOUND)
      pos = qStart;

    return pos;
  }

  /**
   * Wraps from qStart to qEnd - 1 and, unlike incrementPos, does not check NO_0_BOUND.
   */
  private int decrementPos(int pos) {
    if (pos == qStart) {
      pos = qEnd - 1;
    } else {
      --pos;
    }

    return pos;
  }

  /**
   * Same as sizeInDB except that first == next counts as 0 entries; ensureSpace checks next ==
   * first separately.
   */
  private int entryCount() {
    if (first == -1) {
      return 0;
    }

    if (first <= next) {
      return next - first;
    }

    return (qEnd - first + next - qStart);
  }

  /** moves content from 'source' path to 'dest' path */
  private void move(String[] source, String[] dest)
      throws IllegalArgumentException, IOException {
    if (!db().isPresent(dest)) {
      db().setValue(dest, null, (byte) 0);
    }

    String[] list = db().list(source, (byte) 2);
    if (list != null) {
      String[] n = new String[source.length + 1];
      System.arraycopy(source, 0, n, 0, source.length);

      for (int i = list.length; i-- > 0;) {
        n[source.length] = list[i];

        db().move(n, dest);
      }
    }

    db().delete(source);
  }

  /**
   * When set, an unreadable timestamp fails the iteration; otherwise the slot is logged and its
   * timestamp is taken as 0.
   */
  private static final boolean THROW_EXCEPTION_ON_TIMESTAMP_ERROR = Boolean
      .getBoolean("mprm.ccu.throwExceptionOnTimestampError");

  /**
   * Forward iterator over the DB ring and then the staging list, for peekEvents. A negative pos
   * encodes DB slot -pos - 1, so first 5 gives pos -6; a pos of 0 or more is an index into the
   * staging list. Each entry it passes increments lastPeeked.
   */
  private class PeekDBEventQueueIterator {
    private DelayedEvent nextElement;

    private int pos;

    /**
     * A value of -1 means no bound has been given yet.
     */
    private long notAfter = -1;

    PeekDBEventQueueIterator() throws IOException {
      if (first != -1) {
        pos = -first - 1;
      } else {
        pos = 0;
      }
    }

    /**
     * next(long) method requires a timestamp, which has to take part of match.
     * It is used for setting maximum timestamp for element, which could be
     * selected.
     * 
     * @param notAfter
     *            maximum timestamp for element.
     */
    private DelayedEvent next(long notAfter) throws IOException {
      // The bound may not decrease between calls, because entries already passed cannot be
      // returned again.
      if (this.notAfter != -1 && (this.notAfter > notAfter)) {
        throw new IllegalArgumentException(
            "Since timestamp for iterator must not increase ("
                + this.notAfter + " > " + notAfter + "!");
      }

      this.notAfter = notAfter;

      peek();

      if (nextElement == null) {
        return null;
      }

      DelayedEvent de = nextElement;

      nextElement = null;
      return de;
    }

    private void peek() throws IOException {
      if (nextElement != null) {
        // already peeked
        return;
      }

      // DB phase: reads slots from the encoded position until one yields an event or the ring
      // reaches EventQueue.next.
      if (pos < 0) {
        // get 1st time stamp
        for (int next = (-pos - 1); true;) {
          long curr;

          try {
            String[] path = new String[] { EVENT_QUEUE,
                String.valueOf(next), EVENT_TIMESTAMP };
            curr = db().getLongValue(path);

            // A slot newer than the bound is left unconsumed, with pos unchanged, so the next call
            // with a larger bound reads it again.
            if (curr > notAfter)
              return;
          } catch (Exception e) {
            if (THROW_EXCEPTION_ON_TIMESTAMP_ERROR) {
              throw (e instanceof IOException) ? (IOException) e
                  : (new IOException(e.toString()));
            }
            curr = 0;

            if (debug.isDebugOn(CAT, 1)) {
              debug.error(CAT, "--- FAILED TO GET TIMESTAMP ----");
              debug
                  .error(CAT, "Event Queue: " + EventQueue.this
                      + ", method state -> next: " + next + ", pos: " + pos, e);

              try {
                debug.error(CAT, "--> search key: "
                    + db().getValue(
                        new String[] { EVENT_QUEUE, String.valueOf(next),
                            EVENT_SEARCH_KEY }));
              } catch (Exception ee) {
                debug.error(CAT, "Error while getting search key: ", ee);
              }

              try {
                Externalizable ee = emptyObject();
                db().getValue(
                    new String[] { EVENT_QUEUE, String.valueOf(next), EVENT_DATA }, ee);
                debug.error(CAT, "--> data: " + ee);
              } catch (Exception ee) {
                debug.error(CAT, "Error while getting data: ", ee);
              }

              debug.error(CAT, "--------------------------------");
            }

            // otherwise leave this event unspoiled
          }

          // get the search key
          String[] path = new String[] { EVENT_QUEUE,
              String.valueOf(next), EVENT_SEARCH_KEY };
          Object key = db().getValue(path);

          // A slot with a search key becomes an element. A non-IO failure while reading its data
          // leaves it out, but the slot is still counted and passed.
          if (key != null) {
            Externalizable d = emptyObject();
            try {
              db().getValue(
                  new String[] { EVENT_QUEUE, String.valueOf(next), EVENT_DATA }, d);

              nextElement = new DelayedEvent(((Integer) key).intValue(), d, curr);
            } catch (IOException ioe) {
              throw ioe;
            } catch (Exception e) {}
          }

          lastPeeked++;

          next = incrementPos(next);
          // After the last stored slot, pos becomes 0 so that the next phase starts at the head of
          // the staging list.
          if (next == EventQueue.this.next) {
            pos = 0;
          } else {
            pos = (-next - 1);
          }

          if (nextElement != null) {
            return;
          }

          if (next == EventQueue.this.next)
            break;
        }
      }

      // Staging phase: entries newer than the bound stop the walk, and invalidated entries are
      // counted and passed without being returned.
      if (nextElement == null) {
        for (; pos < tempEventQueue.size();) {
          // get timestamp
          DelayedEvent s = (DelayedEvent) tempEventQueue.get(pos);
          if (s.timestamp > notAfter) {
            return;
          }

          pos++;
          lastPeeked++;

          if (s.eventExtern != null) {
            nextElement = s;
            return;
          }
        }
      }
    }
  }

  /**
   * Backward iterator for invalidateLastMatchingEvent. It walks the staging list from its newest
   * entry and then the DB ring from the slot before next back to first. A pos of 0 or more is a
   * staging index, -1 means the DB walk has not started, and -2 or less encodes DB slot -pos - 2,
   * so slot 0 is -2. lastPos uses the same encoding for the element last returned.
   */
  private final class InvalidatingDBEventQueueIterator {
    private DelayedEvent nextElement;

    private int pos;

    private long since;

    private int lastPos;

    private DelayedEvent lastElement;

    InvalidatingDBEventQueueIterator() {
      pos = tempEventQueue.size() - 1;
      since = Long.MAX_VALUE;
    }

    /**
     * requires a timestamp, which has to take part of match. It is used for
     * setting minimum timestamp for element, which could be selected.
     * 
     * @param since
     *            minimum timestamp for element.
     */
    private DelayedEvent next(long since) throws IOException {
      // The lower bound may only fall between calls, because the walk moves towards older entries.
      if (this.since < since) {
        throw new IllegalArgumentException(
            "Since timestamp for iterator must not increase ("
                + this.since + " < " + since + ")!");
      }

      this.since = since;

      peek();

      DelayedEvent de = nextElement;

      nextElement = null;
      return de;
    }

    private void invalidate() throws IOException {
      if (lastPos < 0) {
        if (debug.isDebugOn(CAT, 4)) {
          debug
              .debug(CAT, " > event invalidate (from db): " + lastElement.eventExtern);
        }

        String[] path = new String[] { EVENT_QUEUE,
            String.valueOf((-lastPos - 1) - 1), EVENT_DATA };
        try {
          db().setValue(path, null, (byte) 0);
        } catch (IOException ioe) {
          throw ioe;
        } catch (Exception e) {
          debug.error(CAT, e);
        }
      } else {
        if (debug.isDebugOn(CAT, 4)) {
          debug.debug(CAT, " > event invalidate (from temp queue): "
              + lastElement.eventExtern);
        }

        DelayedEvent s = (DelayedEvent) tempEventQueue.get(lastPos);
        s.eventExtern = null;
      }
    }

    private void peek() throws IOException {
      if (nextElement != null) {
        return;
      }

      // Entries older than the bound are left in place for a later call with a lower bound;
      // invalidated entries are skipped.
      for (; pos >= 0;) {
        DelayedEvent s = (DelayedEvent) tempEventQueue.get(pos);
        if (s.timestamp < since)
          return;

        pos--;

        if (s.eventExtern != null) {
          nextElement = s;

          lastElement = s;
          lastPos = pos + 1;

          return;
        }
      }

      try {
        // Starts the DB walk at the newest slot. If the DB part is empty, pos stays at -1 and
        // every later call returns null.
        if (pos == -1) {
          initDBQueue();

          if (first == -1) {
            return;
          }

          pos = -(decrementPos(next)) - 2;
        }

        int next = (-pos) - 2;

        // The walk ends on reaching EventQueue.next, which is used as the stop value after first
        // has been read.
        while (nextElement == null && next != EventQueue.this.next) {
          long curr;

          try {
            String[] path = new String[] { EVENT_QUEUE,
                String.valueOf(next), EVENT_TIMESTAMP };
            curr = db().getLongValue(path);

            // An entry older than the bound returns with pos still at this slot, so it is read
            // again on the next call.
            if (curr < since)
              return;
          } catch (Exception e) {
            if (THROW_EXCEPTION_ON_TIMESTAMP_ERROR) {
              throw (e instanceof IOException) ? (IOException) e
                  : (new IOException(e.toString()));
            }
            curr = 0;

            if (debug.isDebugOn(CAT, 1)) {
              debug.error(CAT, "--- FAILED TO GET TIMESTAMP ----");
              debug
                  .error(CAT, "Event Queue: " + EventQueue.this
                      + ", method state -> next: " + next + ", pos: " + pos, e);

              try {
                debug.error(CAT, "--> search key: "
                    + db().getValue(
                        new String[] { EVENT_QUEUE, String.valueOf(next),
                            EVENT_SEARCH_KEY }));
              } catch (Exception ee) {
                debug.error(CAT, "Error while getting search key: ", ee);
              }

              try {
                Externalizable ee = emptyObject();
                db().getValue(
                    new String[] { EVENT_QUEUE, String.valueOf(next), EVENT_DATA }, ee);
                debug.error(CAT, "--> data: " + ee);
              } catch (Exception ee) {
                debug.error(CAT, "Error while getting data: ", ee);
              }

              debug.error(CAT, "--------------------------------");
            }

            // otherwise leave this event unspoiled
          }

          // get the search key
          String[] path = new String[] { EVENT_QUEUE,
              String.valueOf(next), EVENT_SEARCH_KEY };
          Object key = db().getValue(path);

          if (key != null) {
            Externalizable d = emptyObject();
            try {
              db().getValue(
                  new String[] { EVENT_QUEUE, String.valueOf(next), EVENT_DATA }, d);

              nextElement = new DelayedEvent(((Integer) key).intValue(), d, curr);

              lastElement = nextElement;
              lastPos = (-next) - 2;
            } catch (Exception e) {}
          }

          // After the oldest slot, next is set to the stop value so that the loop ends.
          if (next == first) {
            next = EventQueue.this.next;
          } else {
            next = decrementPos(next);
          }

          pos = (-next) - 2;
        }
      } catch (IOException ioe) {
        debug.error(CAT, ioe);
        throw ioe;
      }
    }
  }

  /**
   * One queued event: its search key, its data (null once invalidated) and its ordering timestamp.
   */
  private class DelayedEvent {
    private final int searchKey;

    private volatile Object eventExtern;

    private final long timestamp;

    /**
     * Takes the next value of the counter under the class lock, since all queues share it. When the
     * counter has reached Long.MAX_VALUE, clear() is called and the counter restarts at
     * Long.MIN_VALUE; an IOException there is logged and rethrown as an IllegalStateException.
     */
    DelayedEvent(int searchKey, Object eventExtern) {
      this.searchKey = searchKey;
      this.eventExtern = eventExtern;

      synchronized (EventQueue.class) {
        if (EventQueue.counter == Long.MAX_VALUE) {
          try {
            clear();
          } catch (IOException ioe) {
            debug.error(CAT, ioe);
            throw new IllegalStateException(ioe.toString());
          }
          EventQueue.counter = Long.MIN_VALUE;
        }

        timestamp = EventQueue.counter++;
      }
    }

    /**
     * Used when an event is read back from the DB, to keep the timestamp it was stored with.
     */
    DelayedEvent(int searchKey, Object eventExtern, long timestamp) {
      this.searchKey = searchKey;
      this.eventExtern = eventExtern;
      this.timestamp = timestamp;
    }

    public String toString() {
      return "DelayedEvent(searchKey: " + searchKey + ", event: "
          + eventExtern + ", timestamp: " + timestamp + ")";
    }
  }

  /**
   * True while a flush task is writing staged events. It is read and changed under the instance
   * lock, and waiting tasks are notified when it clears.
   */
  private boolean active;

  /**
   * Static source of event timestamps, seeded by initDBQueue; the increasing values order events
   * across all three stores.
   */
  private static long counter = Long.MIN_VALUE;
}

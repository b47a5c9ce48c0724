/*
 * Keeps the agent's sync ids, configuration, per-unit variable checksums, unit parent links and
 * pending events in memory only, all dropped on clear or stop. Unit state is a two-level map from
 * type to unit id to a checksum table, and parents map type to unit id to an array of {type, id}
 * pairs. Events go into two FIFO lists, a main queue and an online-only queue, each stamped from
 * one counter so peekEvents can merge them back into creation order. Callers peekEvents, handle
 * the batch, then removeLastPeeked, which drops the entries the last peek covered.
 */
package com.zalnoren.mprm.gateway.impl.cuagent.ps;

import com.zalnoren.mprm.data.clientcu.Config;
import com.zalnoren.mprm.data.clientcu.MTPInfo;
import com.zalnoren.mprm.gateway.impl.cuagent.Debug;
import com.zalnoren.util.hash.HashObjIntNS;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class InMemoryStorage implements Storage {
	public static final String CAT = "CUAGENT.EVENT_QUEUE.IN_MEM";

	/**
	 * Both queues together are capped at this size, 10240 unless the mprm.ccu.maxQueueSize
	 * property gives another value.
	 */
	private static final int MAX_QSIZE = Integer.getInteger("mprm.ccu.maxQueueSize", 10240);
	/**
	 * On by default; setting mprm.ccu.dontUseOnlineOnlyEventQueue sends online-only events to the
	 * main queue instead.
	 */
	private static final boolean USE_ONLINE_ONLY_EVENT_QUEUE = !Boolean.getBoolean("mprm.ccu.dontUseOnlineOnlyEventQueue");

	private volatile String mPRMId;
	private volatile String syncId;

	private volatile Config config;

	private final Map cuStates = Collections.synchronizedMap(new HashMap());
	private final Map cuParents = Collections.synchronizedMap(new HashMap());

	private volatile MTPInfo[] mtps = new MTPInfo[0];

	private final List eventQueue = Collections.synchronizedList(new LinkedList());
	private final List eventQueueOnlineOnly = Collections.synchronizedList(new LinkedList());

	protected final Debug debug;
	/**
	 * Counts events dropped because the queues were full; used to throttle the warning in
	 * addEvent.
	 */
	private int skippedEvents;

	public InMemoryStorage(Debug debug) {
		this.debug = debug;
	}

	public void clear() {
		mPRMId = syncId = null;
		config = null;

		cuStates.clear();
		cuParents.clear();
		mtps = new MTPInfo[] {};

		eventQueue.clear();
		eventQueueOnlineOnly.clear();
	}

	public void stop() {
		clear();
	}

	public void setSyncId(String mPRMId, String syncId) throws IOException {
		this.mPRMId = mPRMId;
		this.syncId = syncId;
	}

	public String getSyncId() throws IllegalArgumentException, IOException {
		return syncId;
	}

	public String getSyncMPRMId() throws IOException {
		return mPRMId;
	}

	public void setConfig(Config config) throws IllegalArgumentException, IOException {
		this.config = config;
	}

	public Config getConfig() throws IllegalArgumentException, IOException {
		return config;
	}

	public Map getCUStates(String cuType) throws IOException {
		return (Map) cuStates.get(cuType);
	}

	/**
	 * Registers empty state and parent tables for a type, leaving existing ones untouched so
	 * repeated calls keep stored data.
	 */
	public void addType(String cuType) throws IllegalArgumentException, IOException {
		if (!cuStates.containsKey(cuType)) {
			cuStates.put(cuType, Collections.synchronizedMap(new HashMap()));
		}

		if (!cuParents.containsKey(cuType)) {
			cuParents.put(cuType, Collections.synchronizedMap(new HashMap()));
		}
	}

	public void removeType(String cuType) throws IllegalArgumentException, IOException {
		cuStates.remove(cuType);
		cuParents.remove(cuType);
	}

	/**
	 * Replaces the whole checksum table of one unit, creating the type's map on first use.
	 */
	public void setCUState(String cuType, String cuId, HashObjIntNS varToCheckSum) throws IOException {
		Map typeState = (Map) cuStates.get(cuType);
		if (typeState == null) {
			typeState = Collections.synchronizedMap(new HashMap());
			cuStates.put(cuType, typeState);
		}

		typeState.put(cuId, varToCheckSum);
	}

	public HashObjIntNS getCUState(String cuType, String cuId) throws IOException {
		Map typeState = (Map) cuStates.get(cuType);
		if (typeState == null) {
			return null;
		}

		return (HashObjIntNS) typeState.get(cuId);
	}

	/**
	 * Creates the type map and the unit's checksum table as needed, then records one variable's
	 * checksum.
	 */
	public void setVar(String cuType, String cuId, String varId, int checkSum) throws IOException {
		Map typeState = (Map) cuStates.get(cuType);
		if (typeState == null) {
			typeState = Collections.synchronizedMap(new HashMap());
			cuStates.put(cuType, typeState);
		}

		HashObjIntNS cuState = (HashObjIntNS) typeState.get(cuId);
		if (cuState == null) {
			cuState = new HashObjIntNS();
			typeState.put(cuId, cuState);
		}

		cuState.put(varId, checkSum);
	}

	/**
	 * Adds a {parentType, parentId} pair to the unit unless that exact pair is already present; a
	 * new pair goes to index 0 of an array one longer, so newer links come first. Does nothing
	 * when STATIC_PARENTS is set.
	 */
	public synchronized void addParent(String cuType, String cuId,
			String parentCUType, String parentCUId) throws IOException {
		if (STATIC_PARENTS) {
			return;
		}

		Map typeCUs = (Map) cuParents.get(cuType);
		if (typeCUs == null) {
			typeCUs = Collections.synchronizedMap(new HashMap());
			cuParents.put(cuType, typeCUs);
		}

		String[][] currentCUParrents = (String[][]) typeCUs.get(cuId);

		if (currentCUParrents != null) {
			int i = currentCUParrents.length;
			while (i-- > 0) {
				if (currentCUParrents[i][0].equals(parentCUType) && currentCUParrents[i][1].equals(parentCUId)) {
					return;
				}
			}
			String[][] newParrentCUIds = new String[currentCUParrents.length + 1][];
			newParrentCUIds[0] = new String[] {parentCUType, parentCUId};
			System.arraycopy(currentCUParrents, 0, newParrentCUIds, 1, currentCUParrents.length);

			typeCUs.put(cuId, newParrentCUIds);
		} else {
			typeCUs.put(cuId, new String[][] {{parentCUType, parentCUId}});
		}
	}

	/**
	 * Collects ids of parents whose type equals parentCUType, walking from the array's end so the
	 * oldest link comes first: links added as A then B are stored [B, A] and returned [A, B].
	 * Returns an empty array for an unknown type or unit, and null when STATIC_PARENTS is set.
	 */
	public String[] getParents(String cuType, String cuId, String parentCUType) throws IOException {
		if (STATIC_PARENTS) {
			return null;
		}

		Map typeCUs = (Map) cuParents.get(cuType);
		if (typeCUs != null) {
			String[][] currentCUParrents = (String[][]) typeCUs.get(cuId);
			if (currentCUParrents != null) {
				List parents = new ArrayList();
				int i = currentCUParrents.length;
				while (i-- > 0) {
					if (currentCUParrents[i][0].equals(parentCUType)) {
						parents.add(currentCUParrents[i][1]);
					}
				}

				return (String[]) parents.toArray(new String[parents.size()]);
			}
		}

		return new String[0];
	}

	public synchronized void removeParent(String cuType, String cuId,
			String parentCUType, String parentCUId) throws IOException {
		if (STATIC_PARENTS) {
			return;
		}

		Map typeParents = (Map) cuParents.get(cuType);
		if (typeParents != null) {
			// entries are {parentCUType, parentCUId} pairs, as stored by addParent
			String[][] currentCUParrentIds = (String[][]) typeParents.get(cuId);

			if (currentCUParrentIds != null) {
				int index = -1;
				for (int i = 0; i < currentCUParrentIds.length; i++) {
					if (currentCUParrentIds[i][0].equals(parentCUType) && currentCUParrentIds[i][1].equals(parentCUId)) {
						index = i;
						break;
					}
				}
				// Only the first matching pair is dropped; removing the last remaining pair
				// deletes the unit's entry instead of storing an empty array.
				if (index != -1) {
					if (currentCUParrentIds.length == 1) {
						typeParents.remove(cuId);
					} else {
						// Copies the slices before and after index into an array one shorter;
						// removing index 1 of 3 copies element 0, then element 2 into slot 1.
						String[][] newParrentCUIds = new String[currentCUParrentIds.length - 1][];
						if (index > 0) {
							System.arraycopy(currentCUParrentIds, 0, newParrentCUIds, 0, index);
						}
						if (index < currentCUParrentIds.length - 1) {
							System.arraycopy(currentCUParrentIds, index + 1, newParrentCUIds, index, currentCUParrentIds.length - 1 - index);
						}
						typeParents.put(cuId, newParrentCUIds);
					}
				}
			}
		}
	}

	public void removeCU(String cuType, String cuId) throws IOException {
		Map typeState = (Map) cuStates.get(cuType);
		if (typeState != null) {
			typeState.remove(cuId);
		}

		Map typeParents = (Map) cuParents.get(cuType);
		if (typeParents != null) {
			typeParents.remove(cuId);
		}
	}

	public void setMTPs(MTPInfo[] mtps) throws IOException {
		this.mtps = mtps;
	}

	/**
	 * Unlike clear, this leaves sync ids, config and event queues alone, and getMTPs returns null
	 * afterwards.
	 */
	public void cleanSentCUState() throws IOException {
		cuStates.clear();
		cuParents.clear();
		mtps = null;
	}

	public MTPInfo[] getMTPs() throws IOException {
		return mtps;
	}

	private static final boolean DUMP_SKIPPED_EVENTS = Boolean.getBoolean("mprm.ccu.dumpSkippedEvents");

	/**
	 * Wraps a queued payload with its search key and a creation stamp taken from the static
	 * counter.
	 */
	private class Event {
		private final int searchKey;
		private final Object eventExtern;
		private final long timestamp;

		Event(int searchKey, Object eventExtern) {
			this.searchKey = searchKey;
			this.eventExtern = eventExtern;
			synchronized(InMemoryStorage.class) {
				// When the counter hits its maximum, the storage is cleared and the counter
				// restarts at Long.MIN_VALUE, so stamps keep rising among the events still queued.
				if (counter == Long.MAX_VALUE) {
					clear();
					counter = Long.MIN_VALUE;
				}
				this.timestamp = counter++;
			}
		}
	}

	/**
	 * How many entries from the head of each queue the last peekEvents covered; consumed by
	 * removeLastPeeked.
	 */
	private volatile int peekedCount;
	private volatile int peekedCountOnlineOnly;

	public synchronized void addEvent(int searchKey, Object eventExtern, boolean onlineOnly) throws IOException {
		// When the combined size is at the cap, the event is dropped, a warning is logged on the
		// 1st, 101st, 201st dropped event and so on, and the sync ids are overwritten with fixed
		// marker values.
		if (eventQueue.size() + eventQueueOnlineOnly.size() >= MAX_QSIZE) {
			if (skippedEvents % 100 == 0) {
				debug.warn(CAT, " (" + hashCode() + ") Skip events, queue is full (" + eventCount() + ")!");
				if (DUMP_SKIPPED_EVENTS) {
					System.out.println("[EVENT QUEUE (InMem] (" + hashCode() + ") Skip events, queue is full (" + eventCount() + ")!");
				}
			}
			skippedEvents++;
			setSyncId("-null-", "-skipped-");
			return;
		}

		if (onlineOnly && USE_ONLINE_ONLY_EVENT_QUEUE) {
			eventQueueOnlineOnly.add(new Event(searchKey, eventExtern));
		} else {
			eventQueue.add(new Event(searchKey, eventExtern));
		}
	}

	/**
	 * Merges the two queues by stamp, oldest first, until maxCount payloads are collected or both
	 * are used up; null entries left by invalidateLastMatchingEvent are skipped but still counted
	 * in the positions.
	 */
	public synchronized List peekEvents(int maxCount) throws IOException {
		int peekPos = 0;
		int peekPosOnlineOnly = 0;

		List peeked = new ArrayList();

		while(true) {
			if (peeked.size() >= maxCount) {
				break;
			}

			Event event = null;
			while(event == null && peekPos < eventQueue.size()) {
				event = (Event) eventQueue.get(peekPos++);
			}

			Event eventOnlineOnly = null;
			while(eventOnlineOnly == null && peekPosOnlineOnly < eventQueueOnlineOnly.size()) {
				eventOnlineOnly = (Event) eventQueueOnlineOnly.get(peekPosOnlineOnly++);
			}

			if (event == null) {
				if (eventOnlineOnly == null) {
					break;
				}
				peeked.add(eventOnlineOnly.eventExtern);
			} else if (eventOnlineOnly == null) {
				peeked.add(event.eventExtern);
			} else if (eventOnlineOnly.timestamp < event.timestamp) {
				peeked.add(eventOnlineOnly.eventExtern);
				peekPos--;
			} else {
				peeked.add(event.eventExtern);
				peekPosOnlineOnly--;
			}
		}
		peekedCount = peekPos;
		peekedCountOnlineOnly = peekPosOnlineOnly;

		return peeked;
	}

	/**
	 * Removes from each queue's head as many entries as the last peek covered, null placeholders
	 * included; addEvent only appends at the tail, so those entries are still at the head.
	 */
	public synchronized void removeLastPeeked() throws IOException {
		while (peekedCount-- > 0) {
			eventQueue.remove(0);
		}
		while (peekedCountOnlineOnly-- > 0) {
			eventQueueOnlineOnly.remove(0);
		}
	}

	/**
	 * Static, so one sequence is shared by all instances; starting at the lowest long lets stamps
	 * run through the full range.
	 */
	private static long counter = Long.MIN_VALUE;

	/**
	 * Walks both queues backwards from the tail. Each round it takes the newer of the two current
	 * events and steps the other position forward again so that event is rechecked. It stops at
	 * the first event whose search key equals searchKey and which match accepts.
	 */
	public synchronized void invalidateLastMatchingEvent(int searchKey, Object targetEvent) throws IOException {
		int peekPos = eventQueue.size();
		int peekPosOnlineOnly = eventQueueOnlineOnly.size();

		while(true) {
			Event event = null;
			while(event == null && peekPos-- > 0) {
				event = (Event) eventQueue.get(peekPos);
			}

			Event eventOnlineOnly = null;
			while(eventOnlineOnly == null && peekPosOnlineOnly-- > 0) {
				eventOnlineOnly = (Event) eventQueueOnlineOnly.get(peekPosOnlineOnly);
			}

			boolean onlineOnly;
			if (event == null) {
				onlineOnly = true;
				if (eventOnlineOnly == null) {
					break;
				}
			} else if (eventOnlineOnly == null) {
				onlineOnly = false;
			} else {
				if (event.timestamp < eventOnlineOnly.timestamp) {
					onlineOnly = true;
					peekPos++;
				} else {
					onlineOnly = false;
					peekPosOnlineOnly++;
				}
			}

			if (onlineOnly) {
				if (searchKey == eventOnlineOnly.searchKey && match(targetEvent, eventOnlineOnly.eventExtern)) {
					if (debug.isDebugOn(CAT, 4)) {
						debug.debug(CAT, " > event invalidate (from temp queue): " + eventOnlineOnly.eventExtern);
					}
					// The entry is set to null instead of removed so positions do not shift;
					// peekEvents skips it and removeLastPeeked still removes the right number of
					// head entries.
					eventQueueOnlineOnly.set(peekPosOnlineOnly, null);
					return;
				}
			} else if (searchKey == event.searchKey && match(targetEvent, event.eventExtern)) {
				if (debug.isDebugOn(CAT, 4)) {
					debug.debug(CAT, " > event invalidate (from temp queue): " + event.eventExtern);
				}
				eventQueue.set(peekPos, null);
				return;
			}
		}
	}

	/**
	 * Overridable comparison hook; by default delegates to EventQueue.match0.
	 */
	protected boolean match(Object previouEvent0, Object event0) {
		return EventQueue.match0(previouEvent0, event0);
	}

	public synchronized int eventCount() {
		return eventQueue.size() + eventQueueOnlineOnly.size();
	}

	/**
	 * Drops only the online-only events; the main queue is kept. A peek made before no longer
	 * covers any online-only entry.
	 */
	public synchronized void clearOnlineOnlyEvents() {
		eventQueueOnlineOnly.clear();
		peekedCountOnlineOnly = 0;
	}
}

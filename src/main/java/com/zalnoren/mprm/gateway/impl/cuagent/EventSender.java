/*
 * Sends control-unit events queued in the agent's storage to the server and records in storage
 * what was sent. flush peeks batches of at most MAX_PER_MESSAGE events and splits each batch at
 * result events (type bit 0x40). The other events go into one "mprm.ccu.msg" message whose
 * confirmation is awaited, and each result is then sent in its own message. After a batch is sent,
 * applyEvent mirrors every peeked event into storage as checksums and the batch is removed; if an
 * exception occurs, applyFailedEvent runs instead. The active flag, guarded by this object's
 * monitor, lets only one flush run at a time; flushAsync and the timer callback start flushes on
 * the agent's executor.
 */
package com.zalnoren.mprm.gateway.impl.cuagent;

import com.zalnoren.mprm.data.clientcu.CUProtocol;
import com.zalnoren.mprm.data.clientcu.spi.CUEventInfo;
import com.zalnoren.mprm.data.clientcu.spi.EventSerializer;
import com.zalnoren.mprm.gateway.impl.cuagent.ps.SentCUState;
import com.zalnoren.mprm.gateway.impl.cuagent.ps.Storage;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.Packet;
import com.zalnoren.mprm.util.externalizable.ObjectStreamer;
import com.zalnoren.mprm.util.externalizable.StringStreamer;
import com.zalnoren.util.hash.HashObjIntNS;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

class EventSender implements TimerListener {
	
	/**
	 * Period read from the mprm.ccu.eventSenderPeriod system property; timer() re-registers itself
	 * only when it is above 0, so the default 0 leaves no repeating flush.
	 */
	static final int PERIODIC_FLUSH_ASYNC = Integer.getInteger("mprm.ccu.eventSenderPeriod", 0);

	public static final String CAT = "CUAGENT.EVENT_SENDER";
	
	private final Agent agent;
	
	EventSender(Agent agent) {
		this.agent = agent;
	}	
	
	/**
	 * Unregisters this listener so later timer callbacks no longer start flushes; with no timer
	 * there is nothing to remove.
	 */
	void close() {
		Timer timer = agent.getTimer();
		if (timer != null) {
			timer.removeListener(this, 0);
		}	
	}
	
	/**
	 * For the periodic flush.
	 */
	public void timer(int event) {
		// Re-registration sits in finally, so a runtime exception from flushAsync does not end the
		// periodic cycle.
		try {
			flushAsync();
		} finally {
			if (PERIODIC_FLUSH_ASYNC > 0) {
				Timer timer = agent.getTimer();
				if (timer != null) {
					timer.addNotifyListener(this, 5, 0, PERIODIC_FLUSH_ASYNC, 0);
				}	
			}	
		}	
	}	
	
	/**
	 * Asynchronous flush of the unsent events.
	 */
	public void flushAsync() {
		// Early return so no executor task is started while a flush runs; flush itself checks
		// active again, since another flush may start before the task runs.
		synchronized (this) {
			if (active) {
				return;
			}
		}	
		// Runs with wait false, so the task gives way at once if another flush became active in
		// the meantime.
		agent.execute(new Runnable() {
			public void run() {
				agent.debug(CAT, "Flush Async ...");
				flush(false);
			}
		}, "CU Agent - Event Flusher Thread");
	}
	
	/** Max events per one message. */
	private static final int MAX_PER_MESSAGE = Math.max(
		Integer.getInteger("mprm.ccu.maxEventsPerMessage", 100).intValue(), 1);

	/** Whether to skip events for types that are no longer present and type disappearances for types that are present. */
	private static final boolean SKIP_EVENTS_ON_TYPE_APP_DISAPP = Boolean.getBoolean("mprm.ccu.skipEventsOnTypeAppDissapp");
	
	/** Whether is flushing. */
	private boolean active;
	
	/** Checksum for {@code null}. */
	private static final int NULL_CHECK_SUM = Integer.MIN_VALUE;
	
	/** Non-existing checksum. */
	private static final int UNDEFINDED_CHECK_SUM = Integer.MAX_VALUE;
	
	/**
	 * Flushes the unsent events.
	 * @param wait {@code true} if to wait for the other flush to complete
	 */
	void flush(boolean wait) {
		agent.debug(CAT, "Flush ...");
		
		// flush the unsent
		synchronized (this) {
			// A waiting caller blocks until the active flush's finally calls notifyAll and then
			// returns without flushing itself; a non-waiting caller returns immediately.
			if (active) {
				if (wait) {
					agent.debug(CAT, "Other is active - wait.");
					try {
						wait();
					} catch (InterruptedException ie) {
						agent.error(CAT, ie);
					}	
					if (Debug.TRACE_SEND) {
						agent.debug(CAT, "Flush end. Other finished - return.");
					}	
				} else {
					if (Debug.TRACE_SEND) {
						agent.debug(CAT, "Flush end. Other is active - return.");
					}	
				}	
				return;
			}
			// Set under the lock so only this call proceeds; the outer finally clears it on every
			// exit, including the early returns below.
			active = true;
		}
		try {
			if (agent.getConnection() == null) {
				agent.warn(CAT, "Flush end. No connection!");
				return;
			}

			// flush till no unsent 
			while (true) {
				List events;
				synchronized (this) {
				
					// get events
					if (Debug.TRACE_SEND) {
						agent.debug(CAT, "Flushing ...");
					}	
					try {
						// Peeking does not remove; the batch stays in storage until
						// removeLastPeeked runs after a successful send and apply.
						events = agent.getStorage().peekEvents(MAX_PER_MESSAGE);
					} catch (IOException ioe) {
						agent.error(CAT, "Flush end. Error: ", ioe);
						return;
					}
					if (events.isEmpty()) {
						if (Debug.TRACE_SEND) {
							agent.debug(CAT, "Flush end. No events.");
						}	
						return;
					}
					
					if (Debug.TRACE_SEND && agent.isDebugOn(CAT, 4)) {
						agent.debug(CAT, "Picked " + events.size() + " events.");
					}	
				}
				
				// send the events
				Packet packet = agent.getPacket();
				if (packet == null) {
					agent.debug(CAT, "Flush end. Can't flush. Packet is null.");
					return;
				}	
				if (packet.getConnection().isClosed()) {
					agent.warn(CAT, "Flush end. Connection is closed!");
					return;
				}
				try {
					// While sending, the sync id is set to the getSyncMPRMId value paired with
					// "-null-agent-" and is restored to ourId afterwards on both the success and
					// the failure path; if ourId already is "-null-agent-", nothing is replaced.
					// An exception here or in that set call reaches the outer handler, which
					// returns without restoring.
					String ourId = agent.getStorage().getSyncId(); // this may throw exception
					String mtypeIdMtpWhereSync = "-null-agent-".equals(ourId)
						? null : agent.getStorage().getSyncMPRMId();

					// syncing - set past sync !
					if (mtypeIdMtpWhereSync != null) {
						agent.getStorage().setSyncId(mtypeIdMtpWhereSync, "-null-agent-");
					}	
					try {
						// send events
						List eventsToSend = new ArrayList(Math.min(MAX_PER_MESSAGE, events.size()));

						// i is advanced only by the inner loop, which takes events up to and
						// including the next result event; for [e1, e2, R, e3], a pass sends a
						// message with e1 and e2, then R's result message, and a further pass
						// starts at e3.
						for (int i = 0; i < events.size();) {
							if (Debug.TRACE_SEND) {
								agent.debug(CAT, "Sending events ...");
							}
							
							// events result extraction
							List appearedTypes = null;
							CUEventInfo result = null;
							
							// assemble events to send
							while (i < events.size()) {
								CUEventInfo event = (CUEventInfo) events.get(i++);
								if (agent.isDebugOn(CAT, 4)) {
									agent.debug(CAT, " > event: " + event);
								}	
								
								// remember event result and exit
								if ((event.getEventType() & CUEventInfo.RESULT_MASK) == CUEventInfo.RESULT_MASK) {
									result = event;
									break;
								}	
								
								// optimization: messages with appeared metatypes
								// + optional skipping if type not there
								boolean tpRemove;
								// With the property set, tpRemove is true when the event's CU type
								// is not among the types the CU admin currently reports (index
								// -1).
								if (SKIP_EVENTS_ON_TYPE_APP_DISAPP) {
									tpRemove = SentCUState.index(
										agent.getCUAdmin().getControlUnitTypes(),
										event.getCUType()) == -1;
								} else {
									tpRemove = false;
								}
								boolean skip = false;
								// CU_TYPE_APPEARED and CU_ADDED to CU_VAR_CHANGED are dropped while
								// their type is absent, CU_TYPE_DISAPPEARED while its type is still
								// present; other types are never skipped. Skipped events are still
								// applied to storage later, because applyEvent walks the full peeked
								// list.
								switch (event.getEventType()) {
									case CUEventInfo.CU_TYPE_APPEARED:
									case CUEventInfo.CU_ADDED:
									case CUEventInfo.CU_REMOVED:
									case CUEventInfo.CU_ATTACHED:
									case CUEventInfo.CU_DETACHED:
									case CUEventInfo.CU_VAR_CHANGED:
										skip = SKIP_EVENTS_ON_TYPE_APP_DISAPP
											&& tpRemove;
										if (skip) {
											if (agent.isDebugOn(CAT, 4)) {
												agent.debug(CAT, "   Skip: type has disappeared (" + event + ")");
											}
										}
										break;
										
									case CUEventInfo.CU_TYPE_DISAPPEARED:
										// the type disappearance is skipped while the type is present
										skip = SKIP_EVENTS_ON_TYPE_APP_DISAPP
											&& !tpRemove;
										if (skip) {
											if (agent.isDebugOn(CAT, 4)) {
												agent.debug(CAT, "   Skip: type has appeared (" + event + ")");
											}
										}
										break;
								}
								if (skip) {
									continue;
								}
								// CU_TYPE_APPEARED events collect their CU type so its metatypes
								// are synchronized before the events message is sent.
								if (event.getEventType() == CUEventInfo.CU_TYPE_APPEARED) {
									if (appearedTypes == null) {
										appearedTypes = new ArrayList();
									}
									appearedTypes.add(event.getCUType());
								}
								   
								eventsToSend.add(event);
							} 
							
							// send events message
							if (!eventsToSend.isEmpty()) {
								// sync the new types
								if (appearedTypes != null) {
									if (agent.isDebugOn(CAT, 4)) {
										agent.debug(CAT, "Synchrinizing MTPs for appeared types (" + appearedTypes + ") ...");			
									}	
									// A sync failure is only logged; the events message is sent
									// regardless.
									try {
										new Synchronizer(agent).syncMTPs(appearedTypes,
											agent.getConnection()
										);
										agent.debug(CAT, "Appeared types synchronized.");					
									} catch (Exception e) {
										agent.error(CAT, "Failed to sync metatypes for: " + appearedTypes + "!", e);
									}
								}	
								
								// serialize the events
								EventSerializer eventSerializer = agent.getEventSerializer();
								String correlator = agent.genCorrelator();
								if (agent.isDebugOn(CAT, 4)) {
									agent.debug(CAT, (eventSerializer == null
										? "[EVENT_REQ]"
										: "[EVENT_CUSTOM_SERIALIZER_REQ]") + " Sending ... Correlator: " + correlator + " (" + packet + ")"
									);
								}	
								// Message layout: correlator string, a marker byte (EVENT_REQ for
								// the built-in writeObject encoding, or EVENT_CUSTOM_SERIALIZER_REQ
								// followed by the serializer id for a custom EventSerializer), the
								// event count as an int, then each event.
								Message eventMessage = packet.beginMessage("mprm.ccu.msg");
								DataOutputStream dos = agent.getTrafficMonitor().monitor(eventMessage.getOutput());
								StringStreamer.writeString(dos, correlator);
								if (eventSerializer == null) {
									dos.write(CUProtocol.EVENT_REQ);
								} else {
									dos.write(CUProtocol.EVENT_CUSTOM_SERIALIZER_REQ);
									StringStreamer.writeString(dos, eventSerializer.getId());
								}	
								int eventsToSentCount = eventsToSend.size();
								dos.writeInt(eventsToSentCount);
								for (int j = 0; j < eventsToSentCount; j++) {
									if (eventSerializer == null) {
										((CUEventInfo) eventsToSend.get(j)).writeObject(dos);
									} else {
										eventSerializer.write((CUEventInfo) eventsToSend.get(j), dos);
									}
								}
								
								dos.flush();
								
								// flush and wait for the confirmation
								agent.getHandler().flushMessageSync(correlator, packet);
								// the next pass, after a result, starts a new message
								eventsToSend.clear();
								if (agent.isDebugOn(CAT, 4)) {
									agent.debug(CAT, (eventSerializer == null
										? "[EVENT_REQ]"
										: "[EVENT_CUSTOM_SERIALIZER_REQ]") + " Sent (and confirmed).");
								}
							}	
							
							// send result message
							if (result != null) {
								if (agent.isDebugOn(CAT, 4)) {
									agent.debug(CAT, "[EVENT_REQ] Sending result ... Correlator: " + result.getCUId());
								}	
								sendResult(result, packet);
							}	
						}
						
							
						if (Debug.TRACE_SEND) {
							agent.debug(CAT, "Events sent.");
						}
						
						// apply sent events
						for (Iterator it = events.iterator(); it.hasNext();) {
							applyEvent((CUEventInfo) it.next());
						}
						// The batch leaves storage only here, so a failure before this line leaves
						// its events stored.
						agent.getStorage().removeLastPeeked();
						if (Debug.TRACE_SEND) {
							agent.debug(CAT, "Events sent.");
						}
							
						// sync set
						if (mtypeIdMtpWhereSync != null) {
							agent.getStorage().setSyncId(mtypeIdMtpWhereSync, ourId);
						}
						if (Debug.TRACE_SEND) {
							agent.debug(CAT, "Flush end.");
						}	
					} catch (Exception e) {
						// Failure path: applyFailedEvent runs over every peeked event, the sync id
						// is restored and the flush ends without removing the batch.
						agent.error(CAT, "Flush end (error).", e);	

						// apply failed events
						for (Iterator it = events.iterator(); it.hasNext();) {
							applyFailedEvent((CUEventInfo) it.next());
						}

						// sync set
						if (mtypeIdMtpWhereSync != null) {
							agent.getStorage().setSyncId(mtypeIdMtpWhereSync, ourId);
						}

						return;
					}	
				} catch (Exception e) {
					agent.error(CAT, "Flush end (error).", e);	
					return; // can't set id
				}	
			}	
		} finally {
			// Clears the flag and wakes callers blocked in flush(true), whatever way the try was
			// left.
			synchronized (this) {
				active = false;			
				notifyAll();
			}	
		}	
	}
	
	/** 
	 * Sends an event result message. 
	 */
	private void sendResult(CUEventInfo result, Packet packet) 
	throws IOException {
		Message respMsg = packet.beginMessage(
			"mprm.ccu.msg");
		DataOutputStream dos = agent.getTrafficMonitor().monitor(
			respMsg.getOutput());
		// The result's CU id takes the place an events message gives to its correlator.
		StringStreamer.writeString(dos, result.getCUId());
		// XOR clears RESULT_MASK, for example 87 ^ 0x40 = 23 (INVOKE_RESP), leaving the plain type
		// as the marker byte.
		byte eventType = (byte) (result.getEventType() 
			^ CUEventInfo.RESULT_MASK);
		dos.write(eventType);
		// With a null var id, the error flag is false and INVOKE_RESP also writes the value;
		// otherwise the var id is the error message, the value must be a byte[] stack trace, and
		// INVOKE_RESP writes a null value.
		if (result.getVarId() == null) {
			writeError(dos, null, null);
			if (eventType == CUProtocol.INVOKE_RESP) {
				ObjectStreamer.writeValue(dos, result.getValue());
			}
		} else {
			writeError(dos, result.getVarId(), (byte[])result.getValue());
			if (eventType == CUProtocol.INVOKE_RESP) {
				ObjectStreamer.writeValue(dos, null);
			}
		}	
		dos.flush();
		agent.debug(CAT, "  Flush messages");
		// Result messages are flushed without waiting for a confirmation, unlike the events
		// message.
		packet.flushMessages();
	}	
		
	/**
	 * Writes a boolean error flag, then the message string and a length-prefixed byte array;
	 * stackTrace must be non-null whenever message is non-null, since its length is read.
	 */
	private static void writeError(DataOutputStream dos, String message, byte[] stackTrace) 
	throws IOException {
		if (message == null && stackTrace == null) {
			dos.writeBoolean(false);
		} else {
			dos.writeBoolean(true);
			// message
			StringStreamer.writeString(dos, message);
			// stack trace
			dos.writeInt(stackTrace.length);
			dos.write(stackTrace);
		}
	}
	
	//----------------------------  apply events
	/**
	 * Applies an event to the storage. 
	 */
	private void applyEvent(CUEventInfo event) 
	throws IllegalArgumentException, IOException {
		if (Debug.TRACE_SEND && agent.isDebugOn(CAT, 4)) {
			agent.debug(CAT, " ! event apply: " + event);
		}	
		// Type events add or remove a type, CU_ADDED stores the CU state as per-attribute
		// checksums, CU_REMOVED removes the CU, CU_ATTACHED and CU_DETACHED add or remove a
		// parent, CU_VAR_CHANGED stores a variable checksum, and CU_IDS changes nothing. Result
		// events pass through the default untouched; any other type throws, which sends flush
		// into its failure path.
		switch (event.getEventType()) {
			case CUEventInfo.CU_TYPE_APPEARED:
				agent.getStorage().addType(event.getCUType());
				break;
				
			case CUEventInfo.CU_TYPE_DISAPPEARED:
				agent.getStorage().removeType(event.getCUType());
				break;
				
			case CUEventInfo.CU_ADDED:
				agent.getStorage().setCUState (event.getCUType(), 
					event.getCUId(), toStateCheckSum(event.getState())
				);
				if (!Storage.STATIC_PARENTS) {
					// Control Unit state dictionary does not contain information 
					// about the parents. The parents are specified in the event and thus we 
					// have to add parent objects. 
					String[][] parents = event.getParents();
					if (parents != null) {
						for (int i = parents.length; i-- > 0;) {
							agent.getStorage().addParent(event.getCUType(), 
								event.getCUId(), parents[i][0], parents[i][1]
							);	
						}
					}	
				}
				break;
				
			case CUEventInfo.CU_REMOVED:
				agent.getStorage().removeCU(event.getCUType(), event.getCUId());
				break;
				
			case CUEventInfo.CU_ATTACHED:
				if (!Storage.STATIC_PARENTS) {
					agent.getStorage().addParent(event.getCUType(), 
						event.getCUId(), event.getParentType(), event.getParentId()
					);
				}	
				break;
				
			case CUEventInfo.CU_DETACHED:
				if (!Storage.STATIC_PARENTS) {
					agent.getStorage().removeParent(event.getCUType(), event.getCUId(), 
						event.getParentType(), event.getParentId()
					);	
				}	
				break;
				
			case CUEventInfo.CU_VAR_CHANGED:
				agent.getStorage().setVar(event.getCUType(), event.getCUId(), 
					event.getVarId(), checkSum(event.getValue())
				);	
				break;
				
			case CUEventInfo.CU_IDS:
				break;
				
			default:
				if ((event.getEventType() & CUEventInfo.RESULT_MASK) != CUEventInfo.RESULT_MASK) {
					throw new IllegalArgumentException("Illegal argument type: " + event.getEventType() + "!");
				}	
		}
	}
	
	private void applyFailedEvent(CUEventInfo event) 
	throws IllegalArgumentException, IOException {
		if (Debug.TRACE_SEND && agent.isDebugOn(CAT, 4)) {
			agent.debug(CAT, " ! event apply failed: " + event);
		}	
		// CU_ADDED and CU_REMOVED remove the whole CU type from storage, CU_ATTACHED and
		// CU_DETACHED remove the CU unless STATIC_PARENTS is set, CU_VAR_CHANGED stores
		// UNDEFINDED_CHECK_SUM for the variable, and type events and CU_IDS change nothing.
		// Result events pass the default; other types throw.
		switch (event.getEventType()) {
			case CUEventInfo.CU_TYPE_APPEARED:
			case CUEventInfo.CU_TYPE_DISAPPEARED:
			case CUEventInfo.CU_IDS:
				break;
				
			case CUEventInfo.CU_ADDED:
				agent.getStorage().removeType(event.getCUType());
				break;
				
			case CUEventInfo.CU_REMOVED:
				agent.getStorage().removeType(event.getCUType());
				break;
				
			case CUEventInfo.CU_ATTACHED:
				if (!Storage.STATIC_PARENTS) {
					agent.getStorage().removeCU(event.getCUType(), event.getCUId());
				}	
				break;
				
			case CUEventInfo.CU_DETACHED:
				if (!Storage.STATIC_PARENTS) {
					agent.getStorage().removeCU(event.getCUType(), event.getCUId());
				}	
				break;
				
			case CUEventInfo.CU_VAR_CHANGED:
				agent.getStorage().setVar(event.getCUType(), event.getCUId(), 
					event.getVarId(), UNDEFINDED_CHECK_SUM
				);
				break;
				
			default:
				if ((event.getEventType() & CUEventInfo.RESULT_MASK) != CUEventInfo.RESULT_MASK) {
					throw new IllegalArgumentException("Illegal argument type: " + event.getEventType() + "!");
				}	
		}
	}

	/**
	 * Maps each attribute id to the checksum of its value after CUProtocol.unwrapNull; every key
	 * must be a String or the cast fails.
	 */
	private static HashObjIntNS toStateCheckSum(Dictionary attrs) {
		HashObjIntNS attrToCheckSum = new HashObjIntNS(attrs.size());
		for (Enumeration keysEnum = attrs.keys(); keysEnum.hasMoreElements();) {
			String attrId = (String) keysEnum.nextElement();
			attrToCheckSum.put(
				attrId, 
				checkSum(
					CUProtocol.unwrapNull(
						attrs.get(attrId)
					)
				)
			);	
		}
		return attrToCheckSum;
	}	
	
	/**
	 * Checksum for objects in the event.
	 */
	static int checkSum(Object value) {
		if (value == null) {
			return NULL_CHECK_SUM;
		}
		// Dictionaries start from their size and fold key and value checksums with factor 31 over
		// the keys sorted (so keys must be mutually Comparable), walked from last to first, which
		// makes the result independent of enumeration order. For {"a"=1}: 1, then 31*1+97 = 128,
		// then 31*128+1 = 3969.
		if (value instanceof Dictionary) {
			Dictionary d = (Dictionary) value;
			int hashCode = d.size();
			List keys = new ArrayList();
			for (Enumeration keysEnum = d.keys(); keysEnum.hasMoreElements();) {
				keys.add(keysEnum.nextElement());
			}
			Collections.sort(keys);
			for (int i = keys.size(); i-- > 0;) {
				Object key = keys.get(i);
				hashCode = 31 * hashCode + checkSum(key);
				hashCode = 31 * hashCode + checkSum(d.get(key));
			}	
			return hashCode;
		} else
		if (value.getClass().isArray()) {
			// Arrays, primitive or object, start from their length and fold elements in index
			// order; int[]{1, 2} gives 2, then 31*2+1 = 63, then 31*63+2 = 1955. The int
			// arithmetic wraps on overflow.
			int len = Array.getLength(value);
			int hashCode = len;
			for (int i = 0; i < len; i++) {
				hashCode = 31 * hashCode + checkSum(Array.get(value, i));
			}	
			return hashCode;
		} else
		{
			return value.hashCode();
		}
	}	
}

/*
 * Synchronizes a gateway agent's control units and metatypes with an mPRM server over
 * request/response messages on a Connection. A full sync first asks the server for its id, its
 * last sync id and the config, and from these decides between a delta sync and a full resend. It
 * then offers metatypes, sends those the server requests, and emits added, removed, state and
 * hierarchy events for each managed CU type. Last, it records a new sync id. The fields mprmId and
 * syncDelta are set by the state request and read by every later step, so that request must run
 * first.
 */
package com.zalnoren.mprm.gateway.impl.cuagent;

import com.zalnoren.mprm.common.ManagementException;
import com.zalnoren.mprm.data.clientcu.CUProtocol;
import com.zalnoren.mprm.data.clientcu.MTPInfo;
import com.zalnoren.mprm.gateway.impl.cuagent.ps.SentCUState;
import com.zalnoren.mprm.gateway.impl.cuagent.ps.Storage;
import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.Packet;
import com.zalnoren.mprm.util.externalizable.ObjectStreamer;
import com.zalnoren.mprm.util.externalizable.StringStreamer;
import com.zalnoren.mprm.util.metatype.MetaTypeProviderInfo;
import com.zalnoren.mprm.util.metatype.ObjectClassInfo;
import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.hash.HashObjIntNS;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.mbs.services.cu.ControlUnit;
import org.mbs.services.metatype.MetaTypeProviderExtern;
import org.mbs.services.metatype.ObjectClassDefinitionEx;
import org.osgi.framework.Bundle;
import org.osgi.service.metatype.MetaTypeProvider;
import org.osgi.service.metatype.ObjectClassDefinition;

/**
 * Each request writes a correlator string and a one-byte request code, then blocks until the
 * response with that correlator arrives, and checks the response type and error before reading the
 * payload.
 */
class Synchronizer extends CUProtocol
{
	/** Category (logger facility) for sync logs. */
	public static final String CAT = "CUAGENT.SYNC";
	/** A pseudo sync id for mprmId with null agent (force sync_id to be set). */
	static final String NULL_AGENT = "-null-agent-";
	
	/** Indicates whether versions of metatypes are ignored. */
	static final boolean IGNORE_MTP_VERSIONS =
		Boolean.getBoolean("mprm.ccu.ignoreMTPVersions") ||
		Boolean.getBoolean("cuagent.ignoreMTPVersions");
	/** Indicates whether metatypes are static. */	
	static final boolean STATIC_MTP_VERSIONS =
		IGNORE_MTP_VERSIONS ||
		Boolean.getBoolean("mprm.ccu.staticMTPVersions") ||
		Boolean.getBoolean("cuagent.staticMTPVersions");
		
	/**
	 * Source of every collaborator used here: storage, config, CU admin, event listener and
	 * sender, handler and metadata manager.
	 */
	private final Agent agent;
	/**
	 * Server id read from the last SYNC_STATE_RESP; it is null until syncStateReq has run, and it
	 * is stored together with each sync id.
	 */
	private String mprmId;
	/**
	 * True only when the server id and last sync id match the stored ones and the policy is
	 * unchanged; when false, every CU and metatype is sent again in full.
	 */
	private boolean syncDelta;
	
	
	/**
	 * Creates a new synchronizer.
	 * @param agent the associated agent.
	 */
	Synchronizer(Agent agent)
	{
		this.agent = agent;
	}
	
	/**
	 * Synchronizes state with mPRM (sends events).
	 * Sync Protocol.
	 */
	void sync(Connection conn) throws Exception
	{
		// syncType and syncCU take the same monitor, so per-type or per-CU syncs cannot interleave
		// with a full sync; the nested syncType calls re-enter it on the same thread.
		synchronized(agent.getSyncMonitor())
		{
			try
			{
				agent.debug(CAT, "<<< Synchronizing ...");
				
				// Left empty here and filled from the SYNC_STATE_RESP payload by syncStateReq.
				com.zalnoren.mprm.data.clientcu.Config configData = new com.zalnoren.mprm.data.clientcu.Config();
				Config config = syncStateReq(configData, conn);
				
				// When setConfig returns true, the stored record of already-sent CU state is
				// cleaned before any type is synced.
				if(agent.setConfig(config, configData))
					agent.getStorage().cleanSentCUState();
				
				// A metatype failure is only logged, so CU state is still synchronized.
				try
				{
					syncMTP(null, conn);
				}
				catch(Exception e)
				{
					agent.error(CAT, e);
				}
				
				// Live events are held back while sync events are produced; the finally block
				// always resumes the listener and starts an async flush, even when the sync fails.
				agent.getEventListener().suspend(true);
				try
				{
					// Events still pending from before the sync are delivered first.
					agent.getEventSender().flush(true);
					String[] cuTypes = agent.getCUAdmin().getControlUnitTypes();
					if(cuTypes != null)
					{
						// Types are walked from the last to the first, and only those the current
						// config marks as managed are synced.
						for(int i = cuTypes.length; i-->0; )
							if(agent.getConfig().isManagedType(cuTypes[i]))
								syncType(cuTypes[i], conn);
					}
					// The sync id is recorded only after all sync events are flushed. If anything
					// throws before this, the stored id stays NULL_AGENT, and the next sync then
					// compares the server's last id against that marker.
					agent.getEventSender().flush(true);
					setLastSyncId(conn);
				}
				finally
				{
					agent.getEventListener().suspend(false);
					agent.getEventSender().flushAsync();
				}
				
				agent.debug(CAT, "<<< Synchronized.");
			}
			catch(Exception e)
			{
				// The same exception is rethrown after logging, so the caller sees the original
				// failure.
				agent.error(CAT, "Synchronization failed! >>>", e);
				throw e;
			}
		}
	}
	
	/**
	 * Synchronizes metatypes with mPRM (sends events).
	 */
	void syncMTPs(List cuTypesFilter, Connection conn) throws Exception
	{
		// The level check avoids building the message string when debugging is off.
		if(agent.isDebugOn(CAT, 4))
			agent.debug(CAT, "Synchronizing metatypes: cuTypesFilter: " + cuTypesFilter + " ...");
			
		// A null filter syncs the metatypes of every registered CU type.
		syncMTP(cuTypesFilter, conn);
		
		agent.debug(CAT, "Metatypes synchronized");
	}
	
	/**
	 * Synchronizes CU types with mPRM (sends events).
	 */
	void syncType(String cuType, Connection conn) throws Exception
	{
		// Debug.TRACE_SYNC is a constant, so the whole trace block is dropped when it is false.
		if(Debug.TRACE_SYNC)
			if(agent.isDebugOn(CAT, 4))
				agent.debug(CAT, "Synchronizing type " + cuType + " (syncDelta: " + syncDelta + ") ...");
			
		synchronized(agent.getSyncMonitor())
		{
			// Both null arguments list every CU of the type; the result may be null, which the
			// code below handles.
			String[] cuIds = agent.getCUAdmin().findControlUnits(cuType, null, null);
			
			// get old state
			Map oldCUStates = syncDelta ? agent.getStorage().getCUStates(cuType) : null;
			// oldCUStates maps each previously sent CU id to its stored state checksums, and is
			// non-null only in delta mode.
			if(Debug.TRACE_SYNC)
				if(agent.isDebugOn(CAT, 4))
					agent.debug(CAT, oldCUStates == null ? "  oldCUStates: null" : "  oldCUState CU Ids: " + oldCUStates.keySet());
					
			// Without a usable stored state, the listener gets the complete current id list for
			// the type.
			if(!syncDelta || oldCUStates == null)
				agent.getEventListener().cuIDs(cuType, cuIds);
			
			// put REMOVED events for old states
			if(oldCUStates != null)
			{
				// Stale ids are gathered first and removed afterwards, so the key-set iteration
				// finishes before storage is changed.
				List toRemove = null;
				for(Iterator i = oldCUStates.keySet().iterator(); i.hasNext();)
				{
					String oldCUId = (String)i.next();
					// An index of -1 means the stored CU id is no longer among the current CUs.
					int index = SentCUState.index(cuIds, oldCUId);
					if(index == -1)
					{
						if(toRemove == null)
							toRemove = new ArrayList();
						toRemove.add(oldCUId);
					}
				}
				if(toRemove != null)
				{
					for(int index = 0; index < toRemove.size(); index++)
					{
						String oldCUId = (String)toRemove.get(index);
						// The CU is dropped from storage and the event logged as
						// CONTROL_UNIT_REMOVED is queued.
						agent.getStorage().removeCU(cuType, oldCUId);
						if(agent.isDebugOn(CAT, 4))
							agent.debug(CAT, "  put CONTROL_UNIT_REMOVED event: " + cuType + ":" + oldCUId);
						agent.getEventListener().controlUnitEvent(
							2, cuType, oldCUId, true);
					}
				}
			}
			
			if(cuIds != null)
			{
				for(int i = cuIds.length; i-->0;)
				{
					String cuId = cuIds[i];
					if(Debug.TRACE_SYNC)
						if(agent.isDebugOn(CAT, 4))
							agent.debug(CAT, "  process cuId: " + cuId);
							
					// Only CUs that were already sent in delta mode get a state comparison; all
					// others are announced as newly added.
					if(syncDelta && oldCUStates != null && oldCUStates.containsKey(cuId))
					{
						ControlUnit cu = agent.getCUAdmin().getControlUnit(cuType, cuId);

						HashObjIntNS oldState = (HashObjIntNS)oldCUStates.get(cuId);
						syncStateDelta(cuType, cuId, cu, oldState);
					}
					else
					{
						if(oldCUStates != null && oldCUStates.containsKey(cuId))
							agent.getStorage().removeCU(cuType, cuId);
						if(agent.isDebugOn(CAT, 4))
							agent.debug(CAT, "  put CONTROL_UNIT_ADDED event: " + cuType + ":" + cuId);
						// Queues the event logged as CONTROL_UNIT_ADDED; the listener is expected
						// to send the CU's full state with it.
						agent.getEventListener().controlUnitEvent(
							1, cuType, cuId, true);
					}
				}
			}
			else if(oldCUStates == null)
				agent.getStorage().addType(cuType);
		}
		
		if(Debug.TRACE_SYNC)
			agent.debug(CAT, "Sync type events are put.");
	}
	
	/**
	 * Synchronizes a CU with mPRM (sends events).
	 */
	void syncCU(String cuType, String cuId, Connection conn) throws Exception
	{
		if(agent.isDebugOn(CAT, 4))
			agent.debug(CAT, "Synchronizing cu: " + cuType + ":" + cuId + " ...");
		
		synchronized(agent.getSyncMonitor())
		{
			ControlUnit cu = agent.getCUAdmin().getControlUnit(cuType, cuId);
			// A CU that no longer exists is reported as removed; one with no stored state is
			// reported as added; otherwise only differences against the stored state are sent.
			if(cu == null)
			{
				agent.getEventListener().controlUnitEvent(
					2, cuType, cuId, true);
			}
			else
			{
				HashObjIntNS oldState = agent.getStorage().getCUState(cuType, cuId);
				if(oldState == null)
					agent.getEventListener().controlUnitEvent(
						1, cuType, cuId, true);
				else
					syncStateDelta(cuType, cuId, cu, oldState);
			}
		}
	}
	
	////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////
	///                                                             ////
	///                    INTERNAL METHODS                         ////
	///                                                             ////
	////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////
	
	private Config syncStateReq(com.zalnoren.mprm.data.clientcu.Config configData, Connection conn) throws Exception
	{
		// request
		Packet reqPkt = conn.createPacket(false);
		// SYNC_STATE_REQ carries only the correlator and its request byte, with no payload.
		Message reqMsg = reqPkt.beginMessage("mprm.ccu.msg");
		DataOutputStream dos = agent.getTrafficMonitor().monitor(reqMsg.getOutput());
		String correlator = agent.genCorrelator();
		StringStreamer.writeString(dos, correlator);
		dos.write(SYNC_STATE_REQ);
		dos.flush();
		
		// send and wait for respose
		agent.debug(CAT, "> [SYNC_STATE_REQ] Sending ...");
		// Blocks until the response for this correlator arrives.
		Handler.Response response = agent.getHandler().flushMessageSync(correlator, reqPkt);

		// response
		int type = response.getType();
		// SYNC_STATE_RESP is the only accepted response. Any other type raises IOException, and an
		// error string in the response raises a plain Exception.
		if(SYNC_STATE_RESP != type)
			throw new IOException("Unexpected response type: " + type + " (expected: " + SYNC_STATE_RESP + ")");
		String error = response.getError();
		if(error != null)
		{
			agent.error(CAT, error);
			throw new Exception("Failed: " + error);
		}		
		DataInputStream dis = response.getInput();
		// The payload order is fixed: server id, last sync id, then the serialized config object.
		mprmId = StringStreamer.readString(dis);
		String lastSyncId = StringStreamer.readString(dis);
		configData.readObject(dis);
		Config config = new Config(configData, agent.getBC());
		// The new config is compared with the agent's current one before sync() installs it, so a
		// policy change forces a full sync.
		boolean policyChanged = !config.isPolicyEqual(agent.getConfig());
		
		String thisSyncMPRMId = agent.getStorage().getSyncMPRMId();
		// Example: storage holds server "A" with sync id "X". A reply of "A","X" with an equal
		// policy gives syncDelta true, while "A","Y" gives false and cleans the sent CU state.
		if(mprmId.equals(thisSyncMPRMId))
		{
			String thisSyncId = agent.getStorage().getSyncId();
			syncDelta = !policyChanged && lastSyncId != null && lastSyncId.equals(thisSyncId);
			if(agent.isDebugOn(CAT, 4))
				agent.debug(CAT, "[SYNC_STATE_RESP] last mPRMId: " + thisSyncMPRMId + ", lastSync: " +
					thisSyncId + ", policyChanged: " + policyChanged + " => syncDelta: " + syncDelta);
			if(!syncDelta)
				agent.getStorage().cleanSentCUState();
			// The marker stands in for the sync id until setLastSyncId succeeds, so an interrupted
			// sync cannot later pass as complete.
			agent.getStorage().setSyncId(mprmId, NULL_AGENT);
		}
		else
		{
			if(agent.isDebugOn(CAT, 4))
				agent.debug(CAT, "[SYNC_STATE_RESP] last mPRMId: " + thisSyncMPRMId);
			// For a different server, all stored sync data is discarded and a full sync follows.
			agent.getStorage().clear();
			syncDelta = false;
		}
		
		if(agent.isDebugOn(CAT, 4))
		{
			agent.debug(CAT, "< [SYNC_STATE_REQ] Sent.");
			agent.debug(CAT, "[SYNC_STATE_RESP] Received: mprmId: " + mprmId +
				", lastSyncId: " + lastSyncId + ", " + configData);
			agent.debug(CAT, "[SYNC_STATE_REQ] SyncDelta: " + syncDelta + ".");
		}
		
		return config;
	}
	
	private void syncMTP(List cuTypesFilter, Connection conn) throws Exception
	{
		// An empty result means there is nothing to offer, so no request is sent.
		MTPInfo[] mtps = getMTPForSync(cuTypesFilter);
		if(mtps.length == 0)
		{
			if(agent.isDebugOn(CAT, 4))
				agent.debug(CAT, "No metatypes found for cuTypesFilter = " + cuTypesFilter + "!");
			return;
		}
		
		// In a delta full sync, the request is skipped when the sorted current list equals the
		// stored list, which was sorted when it was saved.
		if(syncDelta && cuTypesFilter == null)
		{
			MTPInfo[] sentMTPs = agent.getStorage().getMTPs();
			if(sentMTPs != null && sentMTPs.length == mtps.length)
			{
				// A sorted copy is compared, leaving mtps in its original order for the request.
				MTPInfo[] sortedMTPS = new MTPInfo[mtps.length];
				System.arraycopy(mtps, 0, sortedMTPS, 0, mtps.length);
				Arrays.sort(sortedMTPS);
				
				if(Arrays.equals(sentMTPs, sortedMTPS))
				{
					if(agent.isDebugOn(CAT, 4))
						agent.debug(CAT, "MTPs already sent to mPRM (syncDelta = " + syncDelta + ", cuTypesFilter = " + cuTypesFilter + "), skip it!");
					return;
				}
				else
					agent.debug(CAT, "Sent and current MTP have same size but differs.");
			}
			else if(agent.isDebugOn(CAT, 4))
				if(sentMTPs == null)
					agent.debug(CAT, "No sent MTP");
				else
					agent.debug(CAT, "Sent and current MTP size differs: " + sentMTPs.length + " != " + mtps.length);
		}
		
		// request
		Packet reqPkt = conn.createPacket(false);
		Message reqMsg = reqPkt.beginMessage("mprm.ccu.msg");
		DataOutputStream dos = agent.getTrafficMonitor().monitor(reqMsg.getOutput());
		String correlator = agent.genCorrelator();
		StringStreamer.writeString(dos, correlator);

		// The SYNC_MTP_IDS_REQ body is its request byte, a flag that is true when all types are
		// included, the count, then each MTPInfo.
		dos.write(SYNC_MTP_IDS_REQ);
		dos.writeBoolean(cuTypesFilter == null);
		dos.writeInt(mtps.length); 
		for(int i =0; i < mtps.length; i++)
		{
			mtps[i].writeObject(dos);
		}		
		dos.flush();
		
		// send and wait for respose
		agent.debug(CAT, "> [SYNC_MTP_IDS_REQ] Sending ...");
		Handler.Response response = agent.getHandler().flushMessageSync(correlator, reqPkt);

		// response
		int type = response.getType();
		if(SYNC_MTP_IDS_RESP != type)
			throw new IOException("Unexpected response type: " + type + " (expected: " + SYNC_MTP_IDS_RESP + ")");
		String error = response.getError();
		if(error != null)
		{
			agent.error(CAT, error);
			throw new Exception("Failed: " + error);
		}		
		DataInputStream dis = response.getInput();
		// Each row of the reply is used as a metatype id in column 0 and a version in column 1.
		String[][] requestedMTPs = to2DStringArray((String[])ObjectStreamer.readValue(dis));
		if(agent.isDebugOn(CAT, 4))
		{
			agent.debug(CAT, "> [SYNC_MTP_IDS_REQ] sent.");
			agent.debug(CAT, "< [SYNC_MTP_IDS_RESP] received. Requested MTPs" +
				(requestedMTPs == null || requestedMTPs.length == 0 ? ": N/A" : ":"));
			if(requestedMTPs != null)			
				for(int i =0; i < requestedMTPs.length; i++)
				{
					agent.debug(CAT, "  [" + i + "]: " + requestedMTPs[i][0] + ":" + requestedMTPs[i][1]);
				}
		}
		
		// The requested metatypes are sent before the stored list is updated, so a failure there
		// leaves the old list in place.
		syncMTP2(requestedMTPs, conn);
		
		// A full sync replaces the stored list with the sorted current one; a filtered sync merges
		// into it instead.
		if(cuTypesFilter == null) {
			Arrays.sort(mtps);
			agent.getStorage().setMTPs(mtps);
		
		} else {
			
			MTPInfo[] oldMTPInfo = agent.getStorage().getMTPs();
			if(oldMTPInfo == null || oldMTPInfo.length == 0)
			{				
				agent.getStorage().setMTPs(mtps);
				
			}
			else
			{
				// Example: stored {a,b} and filtered {b,c} give {a,b,c}. The size 3 exceeds 2, so
				// the list is sorted and stored; if nothing new is found, storage is left
				// untouched.
				List list = new ArrayList();
				for(int i=0; i<oldMTPInfo.length; i++)
					list.add(oldMTPInfo[i]);
				for(int i=0; i < mtps.length; i++) {
					MTPInfo newMTP = mtps[i];
					boolean found = false;						
					for(int j=0; j<oldMTPInfo.length; j++) {							
						if(newMTP.equals(oldMTPInfo[j])) {
							found = true;		
							break;
						}						
					}
					
					if(!found)
						list.add(newMTP);
				}
				
				if(list.size() > oldMTPInfo.length) {
					MTPInfo[] newMTPInfo = (MTPInfo[])list.toArray(new MTPInfo[list.size()]);
					Arrays.sort(newMTPInfo);
					agent.getStorage().setMTPs(newMTPInfo);
				}
			}
		}
	}
	
	/**
	 * Sends one SYNC_MTP_INFO_REQ per requested metatype in its own packet, waiting for each
	 * SYNC_MTP_INFO_RESP before the next.
	 */
	private void syncMTP2(String[][] mtps, Connection conn) throws Exception
	{
		if(mtps == null || mtps.length == 0)
			return;
		
		for(int i =0; i < mtps.length; i++)
		{
			String providedVersion = agent.getMetaDataManager().getMetaTypeProviderVersion(mtps[i][0]);
			// The version is checked only when neither property flag is set. A request is skipped
			// when both versions are null, or when the local version is non-null and differs; a
			// null local version with a non-null requested one is still sent.
			if(!IGNORE_MTP_VERSIONS && !STATIC_MTP_VERSIONS)
			{
				if(providedVersion == null)
				{
					if(mtps[i][1] == null)
					{
						if(agent.isDebugOn(CAT, 4))
							agent.debug(CAT, "[SYNC] " + mtps[i][0] + "/" + mtps[i][1] + " -> provided version is null!" +
								" Skip (reconsider ignoring MTP versions.");
						continue;
					}
				}
				else if(!providedVersion.equals(mtps[i][1]))
				{
					if(agent.isDebugOn(CAT, 4))
						agent.debug(CAT, mtps[i][0] + "/" + mtps[i][1] + " -> provided version is " + providedVersion + "!" +
							" Skip (reconsider ignoring MTP versions.");
					continue;
				}
			}
			
			// Each metatype gets a fresh correlator and packet. A failure while building the
			// message cancels that packet and moves on, while a bad response aborts the whole
			// loop.
			String correlator = agent.genCorrelator();
			Packet reqPkt = conn.createPacket(false);
			try
			{
				addMTPMessage(mtps[i][0], providedVersion, reqPkt, correlator);
			}
			catch(Exception e)
			{
				agent.error(CAT, e);
				reqPkt.cancel(); // cancel!
				continue;
			}
					
			// send and wait for respose
			agent.debug(CAT, "Sending SYNC_MTP_INFO_REQ messages ...");
			Handler.Response response = agent.getHandler().flushMessageSync(correlator, reqPkt);

			// response
			int type = response.getType();
			if(SYNC_MTP_INFO_RESP != type)
				throw new IOException("Unexpected response type: " + type + " (expected: " + SYNC_MTP_INFO_RESP + ")");
			String error = response.getError();
			if(error != null)
			{
				agent.error(CAT, error);
				throw new Exception("Failed: " + error);
			}
			agent.debug(CAT, "> [SYNC_MTP_INFO_REQ] Messages sent.");
		}
		agent.debug(CAT, "< [SYNC_MTP_INFO_RESP] received.");
	}
	
	/**
	 * SYNC_SET_ID_REQ sends its request byte with a newly generated id. The id is stored only
	 * after a SYNC_SET_ID_RESP response without error.
	 */
	private void setLastSyncId(Connection conn) throws IOException, Exception
	{
		// request
		Packet reqPkt = conn.createPacket(false);
		Message reqMsg = reqPkt.beginMessage("mprm.ccu.msg");
		DataOutputStream dos = agent.getTrafficMonitor().monitor(reqMsg.getOutput());
		String correlator = agent.genCorrelator();
		StringStreamer.writeString(dos, correlator);
		dos.write(SYNC_SET_ID_REQ);
		String lastSyncId = agent.genCorrelator(); // pseudo unique id
		StringStreamer.writeString(dos, lastSyncId);
		dos.flush();
		
		// send and wait for respose
		if(agent.isDebugOn(CAT, 4))
			agent.debug(CAT, "> [SYNC_SET_ID_REQ] Sending ..." + lastSyncId);
		Handler.Response response = agent.getHandler().flushMessageSync(correlator, reqPkt);

		// response
		int type = response.getType();
		if(SYNC_SET_ID_RESP != type)
			throw new IOException("Unexpected response type: " + type + " (expected: " + SYNC_SET_ID_RESP + ")");
		String error = response.getError();
		if(error != null)
		{
			agent.error(CAT, error);
			throw new Exception("Failed: " + error);
		}		
		
		agent.debug(CAT, "< [SYNC_SET_ID_RESP] Received.");
		// set sync id
		agent.getStorage().setSyncId(mprmId, lastSyncId);
	}
	
	/**
	 * Emits only the changes between a CU's current state and the checksums and parents stored
	 * when it was last sent.
	 */
	private void syncStateDelta(String cuType, String cuId, ControlUnit cu, HashObjIntNS oldState) throws Exception
	{
		if(Debug.TRACE_SYNC)
			if(agent.isDebugOn(CAT, 4))
				agent.debug(CAT, "  syncStateDelta: cu: " + cuType + ":" + cuId);
				
		// state
		String[] stateInterface = agent.getStateInterface(cuType, cuId, false);
		
		// Example: a stored checksum of 17 and an EventSender.checkSum of the current value of 17
		// produce no event. A different value, or a variable missing from the stored state, queues
		// a state-changed event.
		for(int i = stateInterface.length; i-->0;)
		{
			Object newValue = cu.queryStateVariable(stateInterface[i]);
			if(oldState.containsKey(stateInterface[i]))
			{
				int oldValueCheckSum = oldState.get(stateInterface[i]);
				if(EventSender.checkSum(newValue) == oldValueCheckSum)
				{
					if(Debug.TRACE_SYNC)
						if(agent.isDebugOn(CAT, 4))
							agent.debug(CAT, "  same check sums for " + stateInterface[i] +", skip event");
					continue; // nothing changed
				}
				if(agent.isDebugOn(CAT, 4))
					agent.debug(CAT, "  old state has different check sum for " + cuType + ":"+ cuId + "->" +
						stateInterface[i] + ": " + oldValueCheckSum + " (current is " + EventSender.checkSum(newValue) + " / value: " + newValue + ")");
			}
			else
			{
				if(agent.isDebugOn(CAT, 4))
					agent.debug(CAT, "  old state for " + cuType + ":"+ cuId + " does not contain " + stateInterface[i]);
			}
			agent.debug(CAT, "  put state var changed event for " + cuType + ":"+ cuId + "->" + stateInterface[i]);
			agent.getEventListener().stateVariableChanged(
				cuType, cuId, stateInterface[i], newValue, true);
		}
		
		// parent
		if(!Storage.STATIC_PARENTS)
		{
			// Parents are compared separately for each parent CU type.
			String[] parentCUTypes = 
				agent.getCUAdmin().getParentControlUnitTypes(cuType);
			if(parentCUTypes != null)
			{
				for(int k = parentCUTypes.length; k-->0;)
				{
					String parentCUType = parentCUTypes[k];
					String[] oldParentIds = agent.getStorage().getParents(cuType, cuId, parentCUType);
					String[] parentIds = agent.getCUAdmin().getParentControlUnits(cuType, cuId, parentCUType);				
					
					// Example: old {p1,p2} and current {p2,p3}. p1 is reported as detached (code
					// 1), p2 is nulled in the current array, and the next pass reports only p3 as
					// attached (code 2).
					if(oldParentIds != null && oldParentIds.length != 0)
					{
						for(int j = oldParentIds.length; j-->0;)
						{
							int index = SentCUState.index(parentIds, oldParentIds[j]);
							if(index == -1)
							{
								if(agent.isDebugOn(CAT, 4))
									agent.debug(CAT, "  put " + cuType + ":" + cuId + " detached from: " + parentCUType + ":" + oldParentIds[j]);
								agent.getEventListener().hierarchyChanged(
									1, cuType, cuId, parentCUType, oldParentIds[j], true);
							}
							else
								if(parentIds != null)
									parentIds[index] = null;
						}			
					}
					
					// Null entries are parents already matched in the first pass.
					if(parentIds != null)
					{
						for(int j = parentIds.length; j-->0;)
							if(parentIds[j] != null)
							{
								int index = SentCUState.index(oldParentIds, parentIds[j]);
								if(index == -1)
								{
									if(agent.isDebugOn(CAT, 4))
										agent.debug(CAT, "  put " + cuType + ":" + cuId + " attached to: " + parentCUType + ":" + parentIds[j]);
									agent.getEventListener().hierarchyChanged(
										2, cuType, cuId, parentCUType, parentIds[j], true);
								}
							}
					}			
				}
			}
		}
	}
	
	/**
	 * Collects meta type data for sync.
	 */
	private MTPInfo[] getMTPForSync(List cuTypesFilter) throws Exception
	{
		// A null or empty filter means every registered CU type.
		String[] cuTypes = cuTypesFilter == null || cuTypesFilter.isEmpty() ?
			agent.getCUAdmin().getControlUnitTypes() :
			(String[])cuTypesFilter.toArray(new String[cuTypesFilter.size()]);
		if(cuTypes == null || cuTypes.length == 0)
		{
			agent.debug(CAT, "  Build MTPForSync - No registered CU types.");
			return new MTPInfo[0]; // no control units
		}
		
		// build the metatype hierarchy of the managed types
		agent.debug(CAT, "  Build MTPForSync ...");
		// Unmanaged types are skipped; a type whose addCUType throws IllegalArgumentException is
		// logged and left out of the hierarchy.
		MTPNode hierarcy = MTPNode.getRoot();
		
		for(int i = cuTypes.length; i-->0;)
		{
			String cuType = cuTypes[i];
			if(Debug.TRACE_MTP)
				if(agent.isDebugOn(CAT, 4))
					agent.debug(CAT, "  Processing CU Type: " + cuType);
			if(!agent.getConfig().isManagedType(cuType))
			{
				if(Debug.TRACE_MTP)
					agent.debug(CAT, "    not a managed type, skip it!");
				continue;
			}
			String mtpVersion = agent.getMetaDataManager().getMetaTypeProviderVersion(cuType);
			if(Debug.TRACE_MTP)
				if(agent.isDebugOn(CAT, 4))
					agent.debug(CAT, "    mtpVersion: " + mtpVersion + 
						"(ignoreMTPVersions: " + IGNORE_MTP_VERSIONS + ", staticMTPVersions: " + STATIC_MTP_VERSIONS + ")");
			try
			{
				hierarcy.addCUType(cuType, mtpVersion, agent);
			}
			catch(IllegalArgumentException e)
			{
				agent.error(CAT, e);
			}
		}
		// The flattened hierarchy may contain abstract entries for types that are not CUs
		// themselves.
		List mtpList = hierarcy.listSub();
		if(agent.isDebugOn(CAT, 4))
			agent.debug(CAT, "mtpList: " + mtpList);
		
		if(!mtpList.isEmpty())
		{
			// fix abstract types
			String[] registerdTypes = cuTypesFilter==null ? cuTypes : null;
			// An abstract entry whose id matches a registered CU type is marked concrete. With a
			// filter, the full registered list is fetched once, on the first abstract entry.
			for(int k = mtpList.size(); k-->0; )
			{
				MTPInfo mtp = (MTPInfo)mtpList.get(k);
				if(mtp.isAbstract())
				{		
					// must scan all mtps !
					if(registerdTypes == null)
					{
						registerdTypes = agent.getCUAdmin().getControlUnitTypes();
						if(registerdTypes == null)
							registerdTypes = new String[0];
					}
						
					for(int j = registerdTypes.length; j-->0; )
						if(registerdTypes[j].equals(mtp.getId()))
						{	
							mtp.setAbstract(false);
							break;
						}
				}
			}
			
			return (MTPInfo[])mtpList.toArray(new MTPInfo[mtpList.size()]);
		}
		else
		{
			agent.debug(CAT, "  Build MTPForSync - No CU types for sync.");
			return new MTPInfo[0]; // no control units
		}
	}
	
	/**
	 * Writes a SYNC_MTP_INFO_REQ (request byte, id, version) into reqPkt, preferring the
	 * provider's XML resource and falling back to the provider object. If neither exists,
	 * IllegalStateException is thrown, and syncMTP2 cancels the packet.
	 */
	private void addMTPMessage(String mtpId, String mtpVersion, Packet reqPkt, String correlator) throws IOException, Exception
	{
		Message reqMsg = reqPkt.beginMessage("mprm.ccu.msg");
		DataOutputStream dos = agent.getTrafficMonitor().monitor(reqMsg.getOutput());
		StringStreamer.writeString(dos, correlator);
		dos.write(SYNC_MTP_INFO_REQ);
		StringStreamer.writeString(dos, mtpId);
		StringStreamer.writeString(dos, mtpVersion);
		
		URL xmlURL = agent.getMetaDataManager().getMetaTypeProviderResource(mtpId);
		if(xmlURL != null)
		{
			URLConnection xmlURLConnection = xmlURL.openConnection();
			if(xmlURLConnection != null)
			{
				int xmlSize = xmlURLConnection.getContentLength();
				InputStream xml = xmlURLConnection.getInputStream();
				// A negative content length means the size is unknown, so the XML is buffered to
				// learn its length before the length prefix is written.
				if(xmlSize < 0)
				{ // length unknown: read it into memory
					byte[] xmlBytes = readStream(xml);
					xml.close();
					xmlSize = xmlBytes.length;
					xml = new ByteArrayInputStream(xmlBytes);
				}
				if(agent.isDebugOn(CAT, 4))
					agent.debug(CAT, "Send mtp " + mtpId + ":" + mtpVersion + ", xml: " + xmlURL);
				try
				{
					addMTPMessage2(mtpId, mtpVersion, xml, xmlSize, null, dos);
				}
				finally
				{
					xml.close();
				}
				dos.flush();
				return; // XML
			}
		}
		
		// MTP provided !
		MetaTypeProviderExtern mtp = agent.getMetaDataManager().getMetaTypeProvider(mtpId, false);
		if(mtp == null)
			throw new IllegalStateException("Nor mtp nor xml found for " + mtpId + ":" + mtpVersion);
		if(agent.isDebugOn(CAT, 4))
			agent.debug(CAT, "Send mtp " + mtpId + ":" + mtpVersion + ", mtp: " + mtp);
		addMTPMessage2(mtpId, mtpVersion, null, 0, mtp, dos);
		dos.flush();
	}
	
	/**
	 * Body layout: icon entries each led by false, a true terminator, an XML flag with length and
	 * bytes, then a provider flag with the serialized provider.
	 */
	private void addMTPMessage2(String mtpId,
		String mtpVersion, InputStream is, int len, MetaTypeProviderExtern mtp, DataOutputStream dos) throws Exception
	{
		// without a provider, parse the XML to get the class definitions
		MetaTypeProvider provider = mtp;
		// Without a provider object, one from the metadata manager is tried; otherwise the XML is
		// buffered, parsed into a MetaTypeProviderInfo, and re-read from the same bytes for
		// sending.
		if(provider == null)
		{
			provider = agent.getMetaDataManager().getMetaTypeProvider(mtpId, false);
			if(provider == null)
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buff = new byte[4096];
				int read;
				while((read = is.read(buff)) != -1)
					baos.write(buff, 0, read);
				byte[] ba = baos.toByteArray();
				provider = new MetaTypeProviderInfo(new ByteArrayInputStream(ba));
				is = new ByteArrayInputStream(ba);
			}
		}
		// The class definition with the metatype's own id is the root from which icons are
		// collected.
		ObjectClassDefinitionEx ocd = (ObjectClassDefinitionEx)provider.getObjectClassDefinition(mtpId, null);
		
		// Add icons
		addIcons(mtpId, mtpVersion, ocd, is != null, dos);
		
		// Add XML or MTP
		
		dos.writeBoolean(true); // end of icons
		
		dos.writeBoolean(is != null); // xmlProvided
		if(is != null)
		{
			dos.writeInt(len);
			writeStream(len, is, dos);
		}
		
		dos.writeBoolean(mtp != null); // mtpProvided
		if(mtp != null)
		{
			// A failure while serializing the provider is only logged and not propagated.
			try
			{
				mtp.writeObject(dos);
			}
			catch(Throwable t)
			{ // ignore, only logged
				agent.error(CAT, t);
			}
		}
	}
	
	/**
	 * Walks the definition and all its children recursively. Without XML, each definition's
	 * 16-pixel icon stream is written; with XML, every icon location is resolved as an absolute
	 * URL when it contains ':', or otherwise as a resource of the providing bundle with
	 * backslashes turned into slashes.
	 */
	private void addIcons(String mtpId, String mtpVersion, ObjectClassDefinitionEx ocd, 
		boolean xmlProvided, DataOutputStream dos) throws ManagementException, IOException
	{
		if(agent.isDebugOn(CAT, 4))
			agent.debug(CAT, "Add Icon for: " + mtpId + ":" + mtpVersion + "->" + ocd.getID() + "(xmlProvided: " + xmlProvided + ")");
			
		if(!xmlProvided)
		{// Icon provided
			InputStream icon = ocd.getIcon(DEFAULT_ICON_SIZE);
			if(icon != null)
			{
				agent.debug(CAT, " icon stream found: " + icon);
				addIcon2(mtpId, mtpVersion, ocd.getID(), icon, dos);
			}
		}
		else
		{// Icon 'referenced' by URL
			HashIntObjNS icons = ((ObjectClassInfo)ocd).getIcons();
			if(icons != null)
			{	
				for(int i = icons.keys.length; i-->0; )
				{
					// Every stored icon size is visited; entries whose location is null are
					// skipped.
					int size = icons.keys[i];
					String location = (String)icons.get(size);
					if(location != null)
					{
						agent.debug(CAT, " icon URL found: " + location);
						URL url;
						if(location.indexOf(':') != -1)
						{ // absolute URI
							url = new URL(location);
						}
						else
						{ // resource URI
							long bundleId = agent.getMetaDataManager().getProvidingBundle(mtpId);
							if(agent.isDebugOn(CAT, 4))
								agent.debug(CAT, "  bundleId -> " + bundleId);
							Bundle bundle = agent.getBC().getBundle(bundleId);
							if(bundle != null)
							{
								url = bundle.getResource(location.replace('\\', '/'));
								if(url == null)
									agent.debug(CAT, " icon resource not found!");
							}
							else
							{
								url = null;
								agent.debug(CAT, " bundle is not available!");
							}
						}
						if(url != null)
						{
							URLConnection iconURLConnection = url.openConnection();
							if(iconURLConnection != null)
							{
								InputStream icon = iconURLConnection.getInputStream();
								agent.debug(CAT, " icon stream found: " + icon);
								addIcon2(mtpId, mtpVersion, ocd.getID(), icon, dos);
							}
						}
					}
				}
			}
		}
		
		// child
		ObjectClassDefinition[] ocds = ocd.getObjectClassDefinitions();
		if(ocds == null)
			return;
		for(int k = ocds.length; k-->0;)
			addIcons(mtpId, mtpVersion, (ObjectClassDefinitionEx)ocds[k], xmlProvided, dos);
	}
	
	/**
	 * The whole icon is buffered so that its exact length can be written before its bytes.
	 */
	private void addIcon2(String mtpId, String mtpVersion, String ocdId,
		InputStream is, DataOutputStream dos) throws IOException
	{
		dos.writeBoolean(false); // icon entry follows
		StringStreamer.writeString(dos, ocdId);
		byte[] bytes = readStream(is);
		is.close();
		int size = bytes.length;
		dos.writeInt(size);
		writeStream(size, new ByteArrayInputStream(bytes), dos);
	}
	
	/**
	 * Copies from the stream until at least size bytes have been counted.
	 */
	private static void writeStream(int size, InputStream is, OutputStream out) throws IOException
	{
		byte[] buff = new byte[4096];
		int count = 0, c;
		while(count < size)
		{
			c = is.read(buff);
			out.write(buff, 0, c);
			count += c;
		}
	}
	
	/**
	 * Reads until end of stream and returns all bytes read; an empty stream gives an empty array.
	 */
	private static byte[] readStream(InputStream is) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buff = new byte[4096];
		int read;
		while((read = is.read(buff)) != -1)
			baos.write(buff, 0, read);
		return baos.toByteArray();
	}
	
}

/*
 * Storage backed by a DB service: a ServiceTracker watches for a DBManager, and addingService
 * opens the custom DB named by mprm.ccu.dbname, "CCU" by default. Sync ids and configuration are
 * stored under fixed key paths. db() is the single access point and throws IOException while no DB
 * is open, so reads and writes fail until the service appears and again once it goes.
 */
package com.zalnoren.mprm.gateway.impl.cuagent.ps;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.mprm.data.clientcu.Config;
import com.zalnoren.mprm.data.clientcu.spi.CUEventInfo;
import com.zalnoren.mprm.gateway.impl.cuagent.Agent;
import com.zalnoren.util.io.Externalizable;

import java.io.IOException;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class PersistentStorage extends SentCUState implements ServiceTrackerCustomizer {
	private static final String CAT = "PS";

	private static final String NAME = System.getProperty("mprm.ccu.dbname", "CCU");

	private static final String[] SYNC_ID = new String[] { "sync", "id" };
	private static final String[] SYNC_MPRM_ID = new String[] { "sync", "mprmid" };
	private static final String[] CONFIG = new String[] { "config" };

	private final ServiceTracker dbManTracker;

	private volatile DBManager dbMan;
	private volatile DB db;

	public PersistentStorage(Agent agent) {
		super(agent);
		BundleContext bc = agent.getBC();
		// The DBManager class is resolved once and cached in a static field shared by all
		// instances.
		Class c = dbManagerClass;
		if (c == null) {
			c = new DBManager[0].getClass().getComponentType();
			dbManagerClass = c;
		}
		dbManTracker = new ServiceTracker(bc, c.getName(), this);
		dbManTracker.open();
	}

	protected Externalizable emptyObject() {
		return new CUEventInfo();
	}

	protected void execute(Runnable runnable, String name) {
		((Agent)debug).execute(runnable, name);
	}

	public void clear() throws IOException {
		cleanSentCUState();
		removeAllEvents();
	}

	/**
	 * Timeout in milliseconds passed to flushEventsIntoDB on stop, 60000 by default; a negative
	 * value skips the flush.
	 */
	private static final long FLUSH_ON_STOP_TIMEOUT = Long.valueOf(System.getProperty("mprm.ccu.flush.onStop.timeoutMS", "60000"), 10);

	/**
	 * Flushes pending events, saves the DB and closes the tracker last, so the service is still
	 * held during flush and save; a failed save is only logged.
	 */
	public void stop() {
		if (FLUSH_ON_STOP_TIMEOUT >= 0) {
			flushEventsIntoDB(FLUSH_ON_STOP_TIMEOUT);
		}

		try {
			db().save();
		} catch (IOException e) {
			debug.warn(CAT, "Faild to flush/save db data into files in stop!", e);
		}

		dbManTracker.close();
	}

	/**
	 * True unless mprm.ccu.flush.onSetSyncId is set to something other than "true".
	 */
	private static final boolean FLUST_ON_SET_SYNC_ID = "true".equals(System.getProperty("mprm.ccu.flush.onSetSyncId", "true"));

	public void setSyncId(String mPRMId, String syncId) throws IOException {
		db().setValue(SYNC_MPRM_ID, mPRMId, (byte) 2);
		db().setValue(SYNC_ID, syncId, (byte) 2);
		if (FLUST_ON_SET_SYNC_ID) {
			db.save();
		}
	}

	public String getSyncId() throws IllegalArgumentException, IOException {
		return (String)db().getValue(SYNC_ID);
	}

	public String getSyncMPRMId() throws IOException {
		return (String)db().getValue(SYNC_MPRM_ID);
	}

	public void setConfig(Config config) throws IllegalArgumentException, IOException {
		db().setValue(CONFIG, config, (byte) 20);
	}

	public Config getConfig() throws IllegalArgumentException, IOException {
		// Returns null when no config was ever stored; otherwise fills a fresh Config from the
		// stored value.
		if (db().isPresent(CONFIG)) {
			Config config = new Config();
			db().getValue(CONFIG, config);
			return config;
		}
		return null;
	}

//-------- ServiceTrackerCustomizer ---------------------------------
	static Class dbManagerClass;

	public Object addingService(ServiceReference reference) {
		// Opens the DB before recording the manager; if opening fails, returning null tells the
		// tracker not to track this service.
		DBManager dbMan = (DBManager) ((Agent)debug).getBC().getService(reference);
		if (dbMan != null) {
			try {
				db = dbMan.getCustomDB(NAME);
			} catch (IOException e) {
				debug.error(CAT, "Can't create db!", e);
				((Agent)debug).getBC().ungetService(reference);
				return null;
			}
			this.dbMan = dbMan;
		}

		return dbMan;
	}

	public void modifiedService(ServiceReference reference, Object service) {
		// nothing
	}

	public void removedService(ServiceReference reference, Object service) {
		if (dbMan == service) {
			dbMan = null;
			db = null;
		}
		((Agent)debug).getBC().ungetService(reference);
	}
//-------- /ServiceTrackerCustomizer --------------------------------

	protected DB db() throws IOException {
		// Reads the volatile field once so the null check and the returned value refer to the same
		// DB.
		DB db = this.db;
		if (db == null) {
			IOException e = new IOException("DB is not available!");
			debug.error(CAT, e);
			throw e;
		}
		return db;
	}
}

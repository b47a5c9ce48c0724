/*
 * Keeps a live registry of OSGi listener services of the given classes, split into a synchronous
 * and an asynchronous list, and dispatches events to them. init registers this object as a service
 * listener and then collects the services already present; serviceChanged keeps both lists current
 * as services are registered, modified or unregistered. Each entry pairs the service object with
 * its reference and an optional event filter read from the service properties. The framework
 * thread and notifying threads share both lists, so list changes happen under the object's
 * monitor, and notification works on a copy made under that monitor. close removes the service
 * listener, empties both lists and releases every service they held.
 */
package com.zalnoren.mprm.gateway.impl.cuadmin;

import com.zalnoren.mprm.gateway.impl.cuagent.Debug;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

/** package */
class ListenersTracker implements ServiceListener {

	/**
	 * The bundle context that this object is bound to.
	 */
	private final BundleContext bc;

	/**
	 * The services to be tracked for listeners
	 */
	private final Class[] listenersClasses;

	/**
	 * List with information data about the synchronous listeners registered
	 * for the current tracker.
	 */
	protected final List synclistenersInfo = new ArrayList(5);

	/**
	 * List with information data about the asynchronous listeners registered
	 * for the current tracker.
	 */
	protected final List asynclistenersInfo = new ArrayList(5);

	/**
	 * The debugger for printing info
	 */
	protected final Debug debug;

	/**
	 * A string that is used for debugging categories.
	 */
	protected final String cat;

	// --------------------------------------------------------------------------------------
	// The methods to be called from the Control Unit or Managed Control Unit
	// Admin class.
	// --------------------------------------------------------------------------------------

	/**
	 * Creates a new Listeners Tracker.
	 *
	 * @param bc
	 *            The bundle context.
	 * @param debug
	 *            The debugger object.
	 * @param listenersClasses
	 *            The services to be tracked for listeners
	 * @param cat
	 *            The debugging category.
	 */
	protected ListenersTracker(BundleContext bc, Debug debug,
			Class[] listenersClasses, String cat) {
		this.bc = bc;
		this.debug = debug;
		this.listenersClasses = listenersClasses;
		this.cat = cat;
	}

	/** Opens the Listeners Tracker. */
	protected final void init() {
		// With one class the filter is "(objectClass=a.B)"; with two it is
		// "(|(objectClass=a.B)(objectClass=c.D))".
		String filter = getServiceListenerFilter(listenersClasses);
		try {
			// Registering before collecting means a service registered between the two steps is
			// not missed; if it is seen twice, containsListener keeps the second copy out of the
			// list.
			bc.addServiceListener(this, filter);
		} catch (InvalidSyntaxException ex) {
			// On a bad filter no service listener is registered, but the services already present
			// are still collected.
			debug.error(cat, "Invalid syntax: " + filter, ex);
		}

		// Matches each service already registered for a tracked class, since the service listener
		// only reports later changes.
		collectListeners();
	}

	/** Closes and removes listeners, if any, on close. */
	protected final void close() {
		// Removed first so no framework event can refill the lists while they are being emptied.
		bc.removeServiceListener(this);

		// Only slots 0 and 2 receive copies; the release loop below skips any slot left null.
		List[] listenersInfo = new List[] { null, null, null, null };

		// -------------------------------------------------------
		// synchronize modifications on the listeners collecters
		// since another thread (framework listener) could modify
		// the collecter lists concurrently
		// -------------------------------------------------------
		synchronized (this) {
			// keep copies, so the services can still be released
			// after the lists are cleared
			listenersInfo[0] = new ArrayList(this.synclistenersInfo);
			// Copies are taken under the lock so that ungetService can run after the lock is
			// released.
			listenersInfo[2] = new ArrayList(this.asynclistenersInfo);

			// clear the list, in case the Control Unit Admin
			// is invoked again
			this.synclistenersInfo.clear();
			this.asynclistenersInfo.clear();
		}

		ListenerInfo listenerInfo = null;
		for (int i = 0; i < 4; i++) {
			if (listenersInfo[i] != null) {
				for (int j = 0; j < listenersInfo[i].size(); j++) {
					listenerInfo = (ListenerInfo) listenersInfo[i].get(j);
					// release the OSGi service
					this.bc.ungetService(listenerInfo.getReference());
				}
			}
		}
	}

	/** @return True - if there are sync listeners */
	protected synchronized boolean hasSyncListeners() {
		// Read under the object's monitor, because the framework thread may change the list at the
		// same time.
		boolean has = !synclistenersInfo.isEmpty();
		if (!has && debug.isDebugOn("CUADMIN", 4)) {
			debug.debug("CUADMIN", "  No sync listeners.");
		}
		return has;
	}

	// --------------------------------------------------------------------------------------
	// Overrides ....
	// --------------------------------------------------------------------------------------

	/** Raised when a listener was removed to cleanup. */
	protected void listenerRemoved(ListenerInfo listenerData) {
		// override
	}

	/**
	 * Notifies all the listeners in the asynchronous list.
	 *
	 * @param eventData
	 */
	protected void notifyAsyncListeners(EventData eventData) {
		// Both notify methods pass their list to notifyListeners, and the flag only changes which
		// empty-list case is logged.
		notifyListeners(this.asynclistenersInfo, eventData, false);
	}

	/**
	 * Notifies all the listeners in the synchronous list.
	 *
	 * @param eventData
	 */
	protected void notifySyncListeners(EventData eventData) {
		notifyListeners(this.synclistenersInfo, eventData, true);
	}

	/**
	 * The generic notifying handler which notifies either all the listeners in
	 * the synchronous or all the listeners in asynchronous list.
	 *
	 * @param listenersInfo
	 *            The list of listeners which will "catch" the event.
	 * @param eventData
	 *            The event data to be dispatched to each listener.
	 * @param synchData
	 *            True - means the listeners in the list are the synchronous
	 *            ones, otherwise they are the asynchronous ones.
	 */
	protected void notifyListeners(List listenersInfo, EventData eventData,
			boolean synchData) {
		/**
		 * Synchronize, since the framework listener may add or remove
		 * listeners from the lists concurrently.
		 */
		List toNotify;
		synchronized (this) {
			// An empty list always returns early; the "no listeners" message is logged for the
			// sync list, and for the async list only when the trace flag is set.
			if (listenersInfo == null || listenersInfo.isEmpty()) {
				if (synchData || Debug.TRACE_CUADMIN_LISTENERS) {
					if (debug.isDebugOn(cat, 4)) {
						debug.debug(cat, "no " + (synchData ? "sync" : "async")
								+ " listeners!");
					}
				}
				return;
			}
			// create a copy of the listeners, if the list is modified in
			// synchronous mode
			toNotify = new ArrayList(listenersInfo.size());
			toNotify.addAll(listenersInfo);
		}
		if (Debug.TRACE_CUADMIN_LISTENERS) {
			if (debug.isDebugOn(cat, 4)) {
				debug.debug(cat, "to notify: " + toNotify);
			}
		}

		// notify all listeners
		if (toNotify != null) {
			for (int i = 0; i < toNotify.size(); i++) {
				ListenerInfo listenerInfo = (ListenerInfo) toNotify.get(i);

				try {
					// Any Throwable from one listener is logged and the loop continues, so a
					// failing listener does not stop the ones after it.
					eventData.notifyListener(listenerInfo);
				} catch (Throwable ex) {
					debug.error(cat, "Error notifying listener "
							+ listenerInfo.getListener(), ex);
				}

			}
		}

	}

	// --------------------------------------------------------------------------------------
	// OSGi service listener interface methods
	// --------------------------------------------------------------------------------------

	public void serviceChanged(ServiceEvent event) {
		ServiceReference sr = event.getServiceReference();
		// MODIFIED removes and then adds the listener again, so the event filter and the list are
		// chosen afresh from the current properties; any other event type is ignored.
		switch (event.getType()) {
		case ServiceEvent.REGISTERED:
			// get the service
			getListener(sr);
			break;
		case ServiceEvent.MODIFIED:
			// re-get the service
			ungetListener(sr);
			getListener(sr);
			break;
		case ServiceEvent.UNREGISTERING:
			ungetListener(sr);
			break;
		}
	}

	// --------------------------------------------------------------------------------------
	// Implementation methods
	// --------------------------------------------------------------------------------------

	/**
	 * Collect the listeners registered in the OSGi framework with the following
	 * OSGi properties:
	 *
	 * " mbs.control.event.filter " - the same syntax as OSGi event filter <br>
	 * " mbs.control.event.sync " - if present - the listeners will be notified
	 * in synchronous mode.
	 */
	private final void collectListeners() {
		// get all listeners
		Class c;
		ServiceReference[] references = null;
		for (int i = 0; i < this.listenersClasses.length; i++) {
			c = this.listenersClasses[i];
			try {
				// add all listeners for the CLASS
				references = this.bc.getServiceReferences(c.getName(), null);
			} catch (InvalidSyntaxException ex) {
				// never happens
			}
			for (int j = 0; references != null && j < references.length; j++) {
				this.getListener(references[j]);
			}
		}
	}

	/**
	 * Get the reference to the service and add it,
	 * depending on the synchronicity of the listener, to synclistenersInfo
	 * or asynclistenersInfo.
	 *
	 * @param reference
	 *            The reference to be processed.
	 */
	private synchronized void getListener(ServiceReference reference) {
		// The list is picked from the current service properties, and the whole step runs under
		// the monitor that notifyListeners uses for its copy.
		if (this.isListenerSynchronous(reference)) {
			addListener(this.synclistenersInfo, reference);
		} else {
			addListener(this.asynclistenersInfo, reference);
		}
	}

	/**
	 * Remove the listener from the list and release the reference and the
	 * service. The synchronous or the asynchronous list is chosen depending
	 * on which one holds the listener.
	 *
	 * @param reference
	 *            The reference to be removed.
	 */
	private synchronized void ungetListener(ServiceReference reference) {
		// The list to search is the one holding the entry, since a MODIFIED event may have changed
		// the sync property since it was added.
		if (containsListener(this.synclistenersInfo, reference)) {
			if (this.synclistenersInfo != null) {
				doRemoveListener(this.synclistenersInfo, reference);
			}
		} else {
			if (this.asynclistenersInfo != null) {
				doRemoveListener(this.asynclistenersInfo, reference);
			}
		}
	}

	/**
	 * Add a listener, which is a service with the given ServiceReference, to
	 * the given list. If the given list of listeners already contains a
	 * listener with the same reference, the new listener will not be added.
	 *
	 * @param listenersInfo
	 *            The given list of listeners.
	 * @param reference
	 *            The ServiceReference of the listener. All listeners added to
	 *            the list have to have OSGi properties.
	 */
	private final void addListener(List listenersInfo, ServiceReference reference) {
		if (listenersInfo != null) {
			// If the service is gone, getService returns null and nothing is added.
			Object listener = this.bc.getService(reference);
			if (listener != null) {
				// retrieve the filter of the event started from mbs's event
				// sender
				Filter filter = getEventFilter(reference);

				ListenerInfo listenerInfo = null;
				// Duplicates are detected by ServiceReference equality, so the same service
				// registration is never listed twice in one list.
				if (!containsListener(listenersInfo, reference)) {
					if (debug.isDebugOn(cat, 4)) {
						debug.debug(cat, "Listener '" + listener
								+ "' added with filter: " + filter);
					}
					listenerInfo = new ListenerInfo(listener, reference, filter);
					listenersInfo.add(listenerInfo);
				} else {
					if (debug.isDebugOn(cat, 4)) {
						debug.debug(cat, "Listener '" + listener
								+ "' *already* added with filter: " + filter);
					}
					// the entry already holds the service, so the use got here is given back
					this.bc.ungetService(reference);
				}

			}
		}
	}

	/**
	 * Removes the listener from the given list of listeners and releases the
	 * given reference. The listener has to be found in the list using the given
	 * reference.
	 *
	 * @param listenersInfo
	 *            The list of listeners from which the listener has to be
	 *            removed.
	 * @param reference
	 *            The ServiceReference of the listener which has to be removed
	 *            from the list of listeners.
	 */
	private final void doRemoveListener(List listenersInfo, ServiceReference reference) {
		boolean removed = false;
		ListenerInfo data = null;
		for (int i = 0; i < listenersInfo.size(); i++) {
			data = (ListenerInfo) listenersInfo.get(i);

			// Only the first entry with an equal reference is removed, and the listenerRemoved
			// hook gets that entry before the loop stops.
			if (data.getReference().equals(reference)) {
				listenersInfo.remove(i);
				removed = true;
				this.listenerRemoved(data);

				if (debug.isDebugOn(cat, 4)) {
					debug.debug(cat, "Listener '" + data.getListener()
							+ "' with filter '" + data.getFilter()
							+ "' removed.");
				}
				break;
			}
		}

		if (debug.isDebugOn(cat, 4) && !removed) {
			debug.debug(cat, "Listener '" + bc.getService(reference)
					+ "' with filter '" + getEventFilter(reference)
					+ "' not found and not removed.", null);
		}
		// release the service
		this.bc.ungetService(reference);
	}

	/**
	 * Checks if the given listenersInfo list contains a listenerInfo with the
	 * same reference as the given reference.
	 *
	 * @param listenersInfo
	 *            The list of listners to be searched in
	 * @param reference
	 *            The reference to be searched for.
	 */
	private final boolean containsListener(List listenersInfo, ServiceReference reference) {
		ListenerInfo listenerInfo = null;
		// Linear scan; callers hold the object's monitor, so the list cannot change during it.
		for (int i = 0; i < listenersInfo.size(); i++) {
			listenerInfo = (ListenerInfo) listenersInfo.get(i);
			if (reference.equals(listenerInfo.getReference())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Retrieve listener's MBS SEND EVENT filter.
	 *
	 * @param reference
	 *            the service reference of the listener.
	 * @return The valid event's filter or null if not valid filter is found.
	 */
	private final Filter getEventFilter(ServiceReference reference) {
		if (reference != null) {
			String filter = null;
			try {
				// A missing property yields a null filter, which stands for no filtering.
				filter = (String) reference
						.getProperty("mbs.control.event.filter");

				return filter == null ? null : bc.createFilter(filter);
			} catch (InvalidSyntaxException ex) {
				// A property that is not valid filter syntax is logged and treated as if there
				// were no filter.
				debug.error(cat, "Invalid event filter '" + filter
						+ "' for service " + reference + ".", ex);
			}
		}

		return null;
	}

	/**
	 * Creates the OSGi filter for all classes in the given list.
	 *
	 * @param listenersClasses
	 *            the listener services classes.
	 *
	 * @return The filter for those services.
	 */
	private final static String getServiceListenerFilter(Class[] listenersClasses) {
		StringBuffer filter = null;
		if (listenersClasses.length == 1) {
			// The buffer is sized at 80 characters per class, only as a starting capacity.
			filter = new StringBuffer(listenersClasses.length * 80);
			filter.append('(').append(Constants.OBJECTCLASS).append('=');
			filter.append(listenersClasses[0].getName()).append(')');
		} else {
			filter = new StringBuffer(listenersClasses.length * 80);
			// ------------------------------------------------------
			// the filter has the following form
			// (|(objectClass=xx1)(objectClass=xx2)..)
			// ------------------------------------------------------
			filter.append("(|");
			for (int i = 0; i < listenersClasses.length; i++) {
				filter.append('(').append(Constants.OBJECTCLASS).append('=');
				filter.append(listenersClasses[i].getName()).append(')');
			}
			filter.append(')');
		}
		return filter.toString();
	}

	/**
	 * Determines whether the listener is to be notified synchronously or
	 * asynchronously
	 *
	 * @param reference
	 *            The service reference to be checked for for the OSGi property
	 *            "mbs.control.event.sync"
	 *
	 * @return True if the listener should be notified in synchronous mode
	 */
	private final boolean isListenerSynchronous(ServiceReference reference) {
		Object propValue = reference
				.getProperty("mbs.control.event.sync");
		// Presence alone decides: any value of the property, even "false", makes the listener
		// synchronous.
		return propValue != null;
	}
}

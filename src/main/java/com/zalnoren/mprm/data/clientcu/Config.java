/*
 * Holds the settings one client side unit receives: five text fields describing managed types and
 * offline or skip behaviour, and two string arrays of periods. An instance is filled either by the
 * full constructor or, starting from the empty one, by readObject, which must read the seven
 * fields in the same order that writeObject writes them. Every field is volatile, so a value
 * assigned on one thread is visible to later getter calls on others. hashCode folds all seven
 * fields with the factor 31, and toString prints them with the arrays listed element by element.
 */
package com.zalnoren.mprm.data.clientcu;

import com.zalnoren.mprm.util.externalizable.StringStreamer;
import com.zalnoren.util.io.Externalizable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * This is a wrapper class for <i>Client CU</i> configuration.
 */
public class Config implements Externalizable {

	/**
	 * The types this <i>Client CU</i> manages.
	 */
	private volatile String managedTypes;

	/**
	 * Includes which cu commands should trigger <i>can_register</i> for the
	 * <i>Client CU</i>.
	 */
	private volatile String eventsCUOffline;

	/**
	 * Includes which cu commands should result in no further 'set' or 'add' for
	 * the <i>Client CU</i>.
	 */
	private volatile String eventsCUSkip;

	/**
	 * Includes which variable commands should trigger <i>can_register</i> for
	 * the <i>Client CU</i>.
	 */
	private volatile String eventsVarOffline;

	/**
	 * Includes which variable commands should result in no further 'set' or
	 * 'add' for the <i>Client CU</i>.
	 */
	private volatile String eventsVarSkip;

	/**
	 * The frequency of the <i>Client CU</i>.
	 */
	private volatile String[] frequencyPeriods;

	/**
	 * The pools of periods to control the synchronous requests of the
	 * <i>Client CU</i>.
	 */
	private volatile String[] pollPeriods;

	/**
	 * Constructs an empty configuration.
	 */
	public Config() {
	}

	/**
	 * Constructs a configuration with the specified parameters.
	 * 
	 * @param managedTypes
	 *            the types this <i>Client CU</i> manages
	 * @param eventsCUOffline
	 *            includes which cu commands should trigger <i>can_register</i>
	 *            for the <i>Client CU</i>
	 * @param eventsCUSkip
	 *            includes which cu commands should result in no further 'set'
	 *            or 'add' for the <i>Client CU</i>
	 * @param eventVarOffline
	 *            includes which variable commands should trigger
	 *            <i>can_register</i> for the <i>Client CU</i>
	 * @param eventVarSkip
	 *            includes which variable commands should result in no further
	 *            'set' or 'add' for the <i>Client CU</i>
	 * @param frequencyPeriods
	 *            the frequency of the <i>Client CU</i>
	 * @param pollPeriods
	 *            the pools of periods to control the synchronous requests of
	 *            the <i>Client CU</i>
	 */
	public Config(String managedTypes, String eventsCUOffline, String eventsCUSkip,
			String eventVarOffline, String eventVarSkip, String[] frequencyPeriods,
			String[] pollPeriods) {
		// The arrays are stored as given, not copied, so later changes made by the caller show
		// through the getters.
		this.managedTypes = managedTypes;
		this.eventsCUOffline = eventsCUOffline;
		this.eventsCUSkip = eventsCUSkip;
		this.eventsVarOffline = eventVarOffline;
		this.eventsVarSkip = eventVarSkip;
		this.frequencyPeriods = frequencyPeriods;
		this.pollPeriods = pollPeriods;
	}

	/**
	 * Returns the managed types of this configuration.
	 */
	public String getManagedTypes() {
		return managedTypes;
	}

	/**
	 * Returns the events configuration of this configuration for cu commands.
	 */
	public String getEventsCUOffline() {
		return eventsCUOffline;
	}

	/**
	 * Returns the events configuration of this configuration for cu commands.
	 */
	public String getEventsCUSkip() {
		return eventsCUSkip;
	}

	/**
	 * Returns the events configuration of this configuration for variable
	 * commands.
	 */
	public String getEventsVarOffline() {
		return eventsVarOffline;
	}

	/**
	 * Returns the events configuration of this configuration for variable
	 * commands.
	 */
	public String getEventsVarSkip() {
		return eventsVarSkip;
	}

	/**
	 * Returns the frequency of the <i>Client CU</i>.
	 */
	public String[] getFrequencyPeriods() {
		// Returns the stored array itself, so writing into it changes this configuration.
		return frequencyPeriods;
	}

	/**
	 * Returns the pools of periods to control the synchronous requests of the
	 * <i>Client CU</i>.
	 */
	public String[] getPollPeriods() {
		return pollPeriods;
	}

	/**
	 * @see com.zalnoren.util.io.Externalizable#writeObject(java.io.OutputStream)
	 */
	public void writeObject(OutputStream oStream) throws IOException {
		// Reuses a DataOutputStream when given one; otherwise it wraps the stream for the typed
		// writes of StringStreamer.
		DataOutputStream dos = oStream instanceof DataOutputStream ? (DataOutputStream) oStream
				: new DataOutputStream(oStream);

		// Blank text counts as absent: null, empty or whitespace-only values such as "  " are all
		// passed on as null, while non-blank values go out untrimmed.
		StringStreamer.writeString(dos, managedTypes == null || managedTypes.trim().length() == 0 ? null: managedTypes);
		StringStreamer.writeString(dos, eventsCUOffline == null || eventsCUOffline.trim().length() == 0 ? null: eventsCUOffline);
		StringStreamer.writeString(dos, eventsCUSkip == null || eventsCUSkip.trim().length() == 0 ? null: eventsCUSkip);
		StringStreamer.writeString(dos, eventsVarOffline == null || eventsVarOffline.trim().length() == 0 ? null: eventsVarOffline);
		StringStreamer.writeString(dos, eventsVarSkip == null || eventsVarSkip.trim().length() == 0 ? null: eventsVarSkip);
		
		// The arrays go after the five strings and are handed over unchanged, null included, and
		// readObject depends on this order.
		StringStreamer.writeStringArray(dos, frequencyPeriods);
		StringStreamer.writeStringArray(dos, pollPeriods);
	}

	/**
	 * @see com.zalnoren.util.io.Externalizable#readObject(java.io.InputStream)
	 */
	public void readObject(InputStream iStream) throws IOException {
		DataInputStream dis = iStream instanceof DataInputStream ? (DataInputStream) iStream
				: new DataInputStream(iStream);

		// Reads in the exact order that writeObject writes; each volatile assignment is visible to
		// other threads at once, but the seven fields are not updated as one step.
		managedTypes = StringStreamer.readString(dis);
		eventsCUOffline = StringStreamer.readString(dis);
		eventsCUSkip = StringStreamer.readString(dis);
		eventsVarOffline = StringStreamer.readString(dis);
		eventsVarSkip = StringStreamer.readString(dis);
		frequencyPeriods = StringStreamer.readStringArray(dis);
		pollPeriods = StringStreamer.readStringArray(dis);
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		// Starts from the first field and folds in each following one with factor 31; with
		// managedTypes set to "a" and everything else null, the result is 97 times 31 to the
		// sixth.
		int hashCode = hashCode(managedTypes);
		hashCode = 31 * hashCode + hashCode(eventsCUOffline);
		hashCode = 31 * hashCode + hashCode(eventsCUSkip);
		hashCode = 31 * hashCode + hashCode(eventsVarOffline);
		hashCode = 31 * hashCode + hashCode(eventsVarSkip);
		// Arrays enter by content through the private array overload, so two configs with equal
		// period lists hash alike even when the arrays are different objects.
		hashCode = 31 * hashCode + hashCode(frequencyPeriods);
		hashCode = 31 * hashCode + hashCode(pollPeriods);
		return hashCode;
	}

	/**
	 * Returns the hash code of a string instance.
	 */
	private int hashCode(String str) {
		// Null maps to 0 so that absent fields still take part in the hash.
		return str == null ? 0 : str.hashCode();
	}

	/**
	 * Returns the hash code of a string array instance.
	 */
	private int hashCode(String strs[]) {
		// Hashes the array by content, element by element: {"a"} gives 97, while both a null array
		// and an empty array give 0.
		int hashCode = 0;
		if (strs != null) {
			for (int i = 0; i < strs.length; i++) {
				hashCode = 31 * hashCode + hashCode(strs[i]);
			}
		}
		return hashCode;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// Arrays are turned into lists so that their elements are printed rather than the array
		// identity, and a null array prints as null.
		return new StringBuffer().append("Config:\n") //$NON-NLS-1$
				.append("  managedTypes: ").append(managedTypes).append(",\n") //$NON-NLS-1$ //$NON-NLS-2$
				.append("  eventsCUOffline: ").append(eventsCUOffline).append(", eventsCUSkip: ").append(eventsCUSkip).append(",\n") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				.append("  eventsVarOffline: ").append(eventsVarOffline).append(", eventsVarSkip: ").append(eventsVarSkip).append(",\n") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				.append("  frequencyPeriods: ").append(frequencyPeriods == null ? null : Arrays.asList(frequencyPeriods)).append(",\n") //$NON-NLS-1$ //$NON-NLS-2$
				.append("  pollPeriods: ").append(pollPeriods == null ? null : Arrays.asList(pollPeriods)).toString(); //$NON-NLS-1$
	}
}

/*
 * Carries one control unit event or call result as a mutable value object, filled by a constructor
 * or by set and read back through getters. The eventType byte decides which of the other fields
 * are meaningful: type events use cuType and version, ADDED uses parents and state, ATTACHED and
 * DETACHED use the parent fields, VAR_CHANGED uses varId and value, CU_IDS uses cuIds, and result
 * events reuse cuId, varId and value. writeObject emits every field in one fixed order, and
 * readObject consumes them in that same order. toString chooses its format from the type, and
 * static converters translate the byte codes to and from the int codes that the comments name as
 * ControlUnitEvent and HierarchyEvent values.
 */
package com.zalnoren.mprm.data.clientcu.spi;

import com.zalnoren.mprm.data.clientcu.CUProtocol;
import com.zalnoren.mprm.data.clientcu.LimitedByteArrayOutputStream;
import com.zalnoren.mprm.util.externalizable.DictionaryStreamer;
import com.zalnoren.mprm.util.externalizable.ObjectStreamer;
import com.zalnoren.mprm.util.externalizable.StringStreamer;
import com.zalnoren.util.io.Externalizable;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A serializable object carrying control unit event information.
 */
public class CUEventInfo implements Externalizable {

    /** Event type APPEARED. */
    public static final byte CU_TYPE_APPEARED 		 = 1;
    /** Event type DISAPPEARED. */
    public static final byte CU_TYPE_DISAPPEARED     = 2;
    /** Event type ADDED. */
    public static final byte CU_ADDED 				 = CU_TYPE_APPEARED + 2;
    /** Event type REMOVED. */
    public static final byte CU_REMOVED 			 = CU_TYPE_DISAPPEARED + 2;
    /** Event type ATTACHED. */
    public static final byte CU_ATTACHED 			 = CU_REMOVED + 1;
    /** Event type DETACHED. */
    public static final byte CU_DETACHED 			 = CU_ATTACHED + 1;
    /** Event type VAR_CHANGED. */
    public static final byte CU_VAR_CHANGED 		 = CU_DETACHED + 1;
    /** Event type ListCUIds. */
    public static final byte CU_IDS	 		 		 = CU_VAR_CHANGED + 1;

    /** Cu call result bit mask. */
    public static final byte RESULT_MASK = 1 << 6;

    /**
     * Event type. One of: CU_TYPE_APPEARED, CU_TYPE_DISAPPEARED, CU_ADDED,
     * CU_REMOVED, CU_ATTACHED, CU_DETACHED, CU_VAR_CHANGED, CU_IDS, or a
     * type combined with RESULT_MASK.
     */
    private byte   eventType;
    /** Control Unit type */
    private String cuType;
    /** Control Unit type version */
    private String cuTypeVersion;
    /** Control Unit id */
    private String cuId;
    /** Parent Control Unit type */
    private String parentType;
    /** Parent Control Unit id */
    private String parentId;
    /** Parents - used for ADDED event */
    private String[][] parents;
    /** Variable id for VAR_CHANGED event */
    private String varId;
    /** New variable value */
    private Object value;
    /** Control Unit state */
    private Dictionary state;
    /** 
     * Array of Control Unit ids - used for CU_IDS event
     */
    private String[] cuIds;
    
    /** Event timestamp */
    private long	timestamp;

    /**
     * Constructs an empty CUEventInfo object.
     */
    public CUEventInfo() {
    }

    /**
     * Constructs a CUEventInfo representing a control unit event.
     *
     * @param eventType the type of the event.
     * @param cuType Control Unit type.
     * @param controlUnitId Control Unit id.
     * @param parents Parents.
     * @param state Control Unit state.
     */
    public CUEventInfo(int eventType, String cuType, String cuTypeVersion,
        String controlUnitId, String[][] parents, Dictionary state, long timestamp) {
        // fromCUEventType accepts only the codes 1 to 4 and throws IllegalArgumentException for
        // anything else, so this constructor can build only ADDED, REMOVED, APPEARED or
        // DISAPPEARED events; for example, 1 is stored as CU_ADDED (3). parentType, parentId,
        // varId, value and cuIds stay null.
        this.eventType = fromCUEventType(eventType);
        this.cuType = cuType;
        this.cuTypeVersion = cuTypeVersion;
        this.cuId = controlUnitId;
        this.parents = parents;
        this.state = state;
        this.timestamp = timestamp;
    }

    /**
     * Constructs CUEventInfo representing ATTACHED or DETACHED event.
     *
     * @param eventType the event type
     * @param cuType Control Unit type.
     * @param controlUnitId Control Unit id.
     * @param parentControlUnitType Parent Control Unit type.
     * @param parentControlUnitId Parent Control Unit id.
     */
    public CUEventInfo(int eventType, String cuType, String controlUnitId,
        String parentControlUnitType, String parentControlUnitId, long timestamp) {
        // fromHEventType maps 1 to CU_DETACHED (6) and 2 to CU_ATTACHED (5) and throws for any
        // other code. cuTypeVersion and parents stay null, and writeObject and toString see those
        // nulls.
        this.eventType = fromHEventType(eventType);
        this.cuType = cuType;
        this.cuId = controlUnitId;
        this.parentType = parentControlUnitType;
        this.parentId = parentControlUnitId;
        this.timestamp = timestamp;
    }

    /**
     * Constructs a CUEventInfo for state variable change event
     *
     * @param cuType Control Unit type.
     * @param controlUnitId Control Unit id.
     * @param stateVariableId State Variable id.
     * @param value New value.
     */
    public CUEventInfo(String cuType, String controlUnitId,
        String stateVariableId, Object value, long timestamp) {
        // The type is fixed here, so unlike the first two constructors no conversion can throw;
        // parents and state stay null.
        eventType = CU_VAR_CHANGED;
        this.cuType = cuType;
        this.cuId = controlUnitId;
        this.varId = stateVariableId;
        this.value = value;
        this.timestamp = timestamp;
    }

    /**
     * Constructs CUEventInfo listing the Control Unit ids of a type.
     */
	public CUEventInfo (String cuType, String[] cuIds) {
        // No timestamp is taken, so it stays 0 and toString prints "ts: 0".
        eventType = CU_IDS;
        this.cuType = cuType;
        this.cuIds = cuIds;
	}

    /**
     * Constructs CUEventInfo for CU call result.
     * 
     * @param eventType the type of the event; it is combined with
     * RESULT_MASK by bitwise or operation.
     * @param correlator communication correlator.
     * @param result the result of the message.
     * @param error error information. If not null then value field
     * represents the stack trace.
     */
	public CUEventInfo (byte eventType, String correlator, Object result, Exception error) {
		// Setting bit 6 marks a call result. For example, CU_VAR_CHANGED (7) becomes 71, which
		// matches no case in toString and so reaches its default branch, where XOR with
		// RESULT_MASK recovers 7. cuType stays null.
		this.eventType = (byte)(eventType | RESULT_MASK);
		// The correlator travels in the cuId field, so getCUId returns it for result events.
		cuId = correlator;
		if (error != null) {
			// On failure varId carries the exception text and value carries the stack trace, so
			// the result argument is dropped whenever error is non-null.
			varId = error.toString();
			// Covers a toString override that returns null, so varId is never null for an error
			// result.
			if (varId == null) {
				varId = "null";
			}
            // The trace is printed into an in-memory buffer and kept as a byte array, so for an
            // error result getValue returns byte[] rather than a String.
            ByteArrayOutputStream bOut = new ByteArrayOutputStream ();
            // the stack trace is truncated unless the limit is negative
            error.printStackTrace (new PrintStream(
                LimitedByteArrayOutputStream.ERROR_STACK_BYTES_LIMIT < 0 ? bOut
                                : new LimitedByteArrayOutputStream(bOut)));
            value = bOut.toByteArray ();
		} else {
			value = result;
		}
	}
		
    /**
	 * Used for CUEventInfo object reuse
	 */
	public void set (byte eventType, String cuType, String cuTypeVersion,
		String cuId, String parentType, String parentId, String[][] parents,
		String varId, Object value, Dictionary state, String[] cuIds, 
		long timestamp) {
		// Every field is overwritten, null ones included, so nothing from the previous event
		// survives reuse. eventType is stored exactly as given, with none of the conversion or
		// validation that the constructors apply.
		this.eventType = eventType;
		this.cuType = cuType;
		this.cuTypeVersion = cuTypeVersion;
		this.cuId = cuId;
		this.parentType = parentType;
		this.parentId = parentId;
		this.parents = parents;
		this.varId = varId;
		this.value = value;
		this.state = state;
		this.cuIds = cuIds;
		this.timestamp = timestamp;
	}
    
	/* (non-Javadoc)
	 * @see com.zalnoren.util.io.Externalizable#writeObject(java.io.OutputStream)
	 */
	public void writeObject(OutputStream oStream) throws IOException {
		// An existing DataOutputStream is used as is. Otherwise a wrapper is created, and since
		// DataOutputStream does not buffer, its bytes go straight to oStream.
		DataOutputStream dos = (oStream instanceof DataOutputStream) ? (DataOutputStream) oStream
				: new DataOutputStream(oStream);
		// write(int) emits only the low eight bits, so the type takes exactly one byte,
		// RESULT_MASK bit included.
		dos.write(eventType);
        // Fields are written in this fixed order whatever the event type, null ones included.
        // readObject must read them in the same sequence, and adding or reordering a field changes
        // the format on both sides.
        StringStreamer.writeString(dos, cuType);
        StringStreamer.writeString(dos, cuTypeVersion);
        StringStreamer.writeString(dos, cuId);
        StringStreamer.writeString(dos, parentType);
        StringStreamer.writeString(dos, parentId);
        // The two-dimensional parents array passes through CUProtocol.to1DStringArray before
        // writing, and readObject applies CUProtocol.to2DStringArray to the value it reads back.
        ObjectStreamer.writeValue(dos, CUProtocol.to1DStringArray(parents));
        StringStreamer.writeString(dos, varId);
        ObjectStreamer.writeValue(dos, value);
        DictionaryStreamer.writeDictionary(dos, state);
        ObjectStreamer.writeValue(dos, cuIds);
        dos.writeLong(timestamp);
    }

	/* (non-Javadoc)
	 * @see com.zalnoren.util.io.Externalizable#readObject(java.io.InputStream)
	 */
	public void readObject(InputStream iStream) throws IOException {
		// Same reuse-or-wrap choice as in writeObject.
		DataInputStream dis = (iStream instanceof DataInputStream) ? (DataInputStream) iStream
				: new DataInputStream(iStream);
		// read returns an int from 0 to 255, and the cast turns it back into the signed byte
		// written by writeObject.
		eventType = (byte) dis.read();
        cuType = StringStreamer.readString(dis);
        cuTypeVersion = StringStreamer.readString(dis);
        cuId = StringStreamer.readString(dis);
        parentType = StringStreamer.readString(dis);
        parentId = StringStreamer.readString(dis);
        // The cast requires the streamed value to be a String array or null; any other type throws
        // ClassCastException.
        parents = CUProtocol.to2DStringArray((String[])ObjectStreamer.readValue(dis));
        varId = StringStreamer.readString(dis);
        value = ObjectStreamer.readValue(dis);
        state = DictionaryStreamer.readDictionary(dis, new Hashtable());
        // Like parents, cuIds must come back as a String array or null, or the cast throws.
        cuIds = (String[])ObjectStreamer.readValue(dis);
        timestamp = dis.readLong();
    }

    /** Returns the event type. */
    public byte getEventType() {
        return eventType;
    }

    /** Returns the CU type */
    public String getCUType() {
        return cuType;
    }

    /** Returns the CU type version */
    public String getCUTypeVersion() {
        return cuTypeVersion;
    }

    /** Returns the CU id */
    public String getCUId() {
        return cuId;
    }

    /** Returns the parent controller unit type */
    public String getParentType() {
        return parentType;
    }

    /** Returns the parent controller unit id */
    public String getParentId() {
        return parentId;
    }

    /** Returns the parents */
    public String[][] getParents() {
        return parents;
    }

    /** Returns the state variable id */
    public String getVarId() {
        return varId;
    }

    /** Returns the state variable value */
    public Object getValue() {
        return value;
    }

    /** Returns the state */
    public Dictionary getState() {
        return state;
    }

    /** Returns the CU ids */
	public String[] getCUIds () {
		return cuIds;
	}
	
    /** Returns the event timestamp */
	public long getTimestamp() {
		return timestamp;
	}

	/** (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
        // Each known type has its own format. Any other value goes to the default branch, which
        // formats result events and throws for everything else.
        switch (eventType) {
        case CU_TYPE_APPEARED:
            return "ControlUnitEvent: type: " + cuType + '/' +
                cuTypeVersion + " APPEARED, ts: " + timestamp;
        case CU_TYPE_DISAPPEARED:
            return "ControlUnitEvent: type: " + cuType +
                " DISAPPEARED, ts: " + timestamp;
        case CU_ADDED:
        	// sb is declared in this case but is in scope for the whole switch block, which is why
        	// the CU_IDS case assigns it without declaring it.
        	StringBuffer sb = new StringBuffer(32);
        	sb.append("ControlUnitEvent: cu: ").append(cuType).append('/').
        		append(cuId).append(", state: ").append(formatObject(state)).
        		append(" ADDED, parrents: ");
        	if (parents == null || parents.length == 0) {
        		sb.append("null");
        	} else {
        		// Parents print from the last row to the first, and each row must hold at least
        		// two entries. For example, {{"a","1"},{"b","2"}} prints "b/2, a/1".
        		for (int i = parents.length; i-- > 0;) {
        			sb.append(parents[i][0]).append('/').append(parents[i][1]).append(", ");
        		}
       			// The empty and null cases are handled above, so at least one pair was appended
       			// and a trailing separator exists to remove.
       			sb.delete(sb.length() - 2, sb.length());
        	}
        	sb.append(", ts: " + timestamp);
        	return sb.toString();
        case CU_REMOVED:
            return "ControlUnitEvent: cu: " + cuType + '/' + cuId +
                " REMOVED, ts: " + timestamp;
        case CU_ATTACHED:
            return "HierarchyEvent: cu: " + cuType + '/' + cuId +
                " ATTACHED to " + parentType + '/' + parentId + ", ts: " + timestamp;
        case CU_DETACHED:
            return "HierarchyEvent: cu: " + cuType + '/' + cuId +
                " DETACHED from " + parentType + '/' + parentId + ", ts: " + timestamp;
        case CU_VAR_CHANGED:
            return "StateVarChanged: cu: " + cuType + '/' + cuId + " var: " +
                varId + " -> " + formatObject(value) + ", ts: " + timestamp;
        case CU_IDS:
        	sb = new StringBuffer();
			sb.append("CUIds: cuType: ").append(cuType).append(", ids: ");
			// A null array prints "null", an empty one "{}", and {"x","y"} prints "{x, y}".
			if (cuIds == null) {
				sb.append("null");
			} else {
				sb.append('{');
				if (cuIds.length > 0) {
					for (int i = 0; i < cuIds.length; i++) {
						sb.append(cuIds[i]).append(", ");
					}
					sb.delete(sb.length() - 2, sb.length());
				}
				sb.append('}');
			}
        	sb.append(", ts: " + timestamp);
        	return sb.toString();
        default:
        	// Only types carrying bit 6 are formatted here; for example, 71 prints "eventType: 7"
        	// with the correlator, error text and raw value.
        	if ((eventType & RESULT_MASK) == RESULT_MASK) {
        		// This local shadows the field, and XOR clears the mask bit so the type the result
        		// was built with is printed.
        		byte eventType = (byte) (this.eventType ^ RESULT_MASK);
        		return "Result: eventType: " + eventType +", correlator: " + getCUId() + 
				", errorMessage: " + getVarId() + ", value/stackTrace: " + getValue();
			} else {
                // Any other byte throws instead of returning text. That includes 0, which an
                // instance from the empty constructor holds until set or readObject fills it.
                throw new IllegalArgumentException("Illegal event type: " + eventType +
                        "!");
            }
        }
    }

	/**
	 * Turns dictionaries and arrays into readable strings, recursing into entries and elements.
	 * Any other value, null included, is returned unchanged for the caller's string concatenation
	 * to render.
	 */
	private static Object formatObject (Object value) {
		if (value != null) {
			if (value instanceof Dictionary) {
				StringBuffer result = new StringBuffer("{");
				Enumeration e = ((Dictionary) value).keys();
				for (Object key; e.hasMoreElements();) {
					result.append(key = e.nextElement()).append(" = ").append(formatObject(((Dictionary) value).get(key))).append(", ");
				}
				// Drops the trailing ", " only when at least one entry was appended, so an empty
				// dictionary yields "{}".
				if (result.length() > 1) {
					result.delete(result.length() - 2, result.length());
				}
				result.append("}");
				return result.toString();
			} else if (value.getClass().isArray()) {
				final int len = Array.getLength(value);
				StringBuffer result = new StringBuffer(16 + len * 16);
				// The header is the component type name and the length; for example, an int array
				// of three prints "int[3]".
				result.append(value.getClass().getComponentType().getName()).append('[').append(len).append(']');
				// Elements are listed only for lengths 1 to 49. {1,2,3} as int[] gives "int[3] =
				// [1, 2, 3]", while a 50-element array shows only "int[50]".
				if (len > 0 && len < 50) {
					result.append(" = [");
					result.append(formatObject(Array.get(value, 0)));
					for (int i = 1;i < len; i++) {
						result.append(", ").append(formatObject(Array.get(value, i)));
					}
					result.append(']');
				}
				return result.toString();
			}
		}
		return value;
	}
   /**
     * Converts a CUEvent type constant to <code>ControlUnitEvent</code> type
     * constant.
     *
     * @param eventType
     *
     * @return eventType
     * One of ControlUnitEvent.ADDED, ControlUnitEvent.REMOVED,
     * ControlUnitEvent.CU_TYPE_APPEARED and ControlUnitEvent.CU_TYPE_DISAPPEARED.
     */
    public static int toCUEventType(byte eventType) {
        // Maps CU_ADDED (3) to 1, CU_REMOVED (4) to 2, CU_TYPE_APPEARED (1) to 3 and
        // CU_TYPE_DISAPPEARED (2) to 4. Hierarchy, variable, id and result types throw.
        switch(eventType) {
        case CU_ADDED:
            return 1; // ControlUnitEvent.ADDED
        case CU_REMOVED:
            return 2; // ControlUnitEvent.REMOVED
        case CU_TYPE_APPEARED:
        	return 3; // ControlUnitEvent.CU_TYPE_APPEARED
        case CU_TYPE_DISAPPEARED:
        	return 4; // ControlUnitEvent.CU_TYPE_DISAPPEARED
        default:
            throw new IllegalArgumentException("Not a conrol unit event type: " +
                eventType + "!");
        }
    }

    /**
     * Converts a <code>ControlUnitEvent</code> type constant to CUEvent type
     * constant.
     *
     * @param cuEventType The type to be converted. One of ControlUnitEvent.ADDED,
     * ControlUnitEvent.REMOVED, ControlUnitEvent.CU_TYPE_APPEARED and
     * ControlUnitEvent.CU_TYPE_DISAPPEARED.
     *
     * @return eventType
     * One of CUEventInfo.CU_ADDED, CUEventInfo.CU_REMOVED,
     * CUEventInfo.CU_TYPE_APPEARED and CUEventInfo.CU_TYPE_DISAPPEARED.
     */
    public static byte fromCUEventType(int cuEventType) {
        // The exact inverse of toCUEventType, so converting one of the four accepted codes there
        // and back returns the starting value.
        switch(cuEventType) {
        case 1: // ControlUnitEvent.ADDED
            return CU_ADDED;
        case 2: // ControlUnitEvent.REMOVED
            return CU_REMOVED;
        case 3: // ControlUnitEvent.CU_TYPE_APPEARED
            return CU_TYPE_APPEARED;
        case 4: // ControlUnitEvent.CU_TYPE_DISAPPEARED
            return CU_TYPE_DISAPPEARED;
        default:
            throw new IllegalArgumentException("Not an event type: " +
                    cuEventType + "!");
        }
    }

    /**
     * Converts a CUEvent type constant to <code>HierarchyEvent</code> type constant.
     *
     * @param eventType
     * @return eventType
     * One of HierarchyEvent.ATTACHED and HierarchyEvent.DETACHED
     */
    public static int toHEventType(byte eventType) {
        // The numbering crosses over: CU_ATTACHED (5) maps to 2 and CU_DETACHED (6) maps to 1.
        // This matches fromHEventType, so the two invert each other.
        switch(eventType) {
        case CU_ATTACHED:
            return 2; // HierarchyEvent.ATTACHED
        case CU_DETACHED:
            return 1; // HierarchyEvent.DETACHED
        default:
            throw new IllegalArgumentException("Not a hierarchy event type: " +
                eventType + "!");
        }
    }

    /**
     * Converts a <code>HierarchyEvent</code> type constant to CUEvent type constant.
     *
     * @param hEventType
     *
     * @return cuEventType
     * One of CUEventInfo.CU_ATTACHED and CUEventInfo.CU_DETACHED.
     */
    public static byte fromHEventType(int hEventType) {
        // Called by the ATTACHED/DETACHED constructor, so any code other than 1 or 2 makes that
        // construction throw.
        switch(hEventType) {
        case 1: // HierarchyEvent.DETACHED
            return CU_DETACHED;
        case 2: // HierarchyEvent.ATTACHED
            return CU_ATTACHED;
        default:
            throw new IllegalArgumentException("Not an event type: " +
                hEventType + "!");
        }
    }
}

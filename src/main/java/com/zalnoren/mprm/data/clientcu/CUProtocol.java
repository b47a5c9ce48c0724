/*
 * Holds the byte codes that tag each message of the request and response exchange, plus static
 * helpers that reshape values before they travel. A request code keeps its index in bits 1 and up,
 * and its response is the same code with bit 0 set, so SYNC_TYPE_REQ is 0x10 | 0x02 = 0x12 and
 * SYNC_TYPE_RESP is 0x13. Codes built with MPRM_REQ_MASK carry bit 0x10, and the others stay at or
 * below 0x0B, so the two groups never share a value. wrapNull and unwrapNull form one pair, and
 * to1DStringArray and to2DStringArray form another, each undoing its partner for rows of two.
 */
package com.zalnoren.mprm.data.clientcu;

/**
 * This class contains description of the intercommunication protocol between
 * <i>MPRM Server</i> and <i>MPRM Client CU</i>. This protocol is used to send
 * data back and forth via <i>Message</i> functionality of the platform
 * connector. It incapsulates different types of data descriptions.
 */
public class CUProtocol {

	/**
	 * Identifies the protocol.
	 */
	public static final String CU_PROTOCOL_REQ = "mprm.ccu.msg"; //$NON-NLS-1$

	/**
	 * The response mask.
	 */
	private static final byte RESPONSE_MASK = (byte) 0x01;

	/**
	 * The MPRM request mask.
	 */
	private static final byte MPRM_REQ_MASK = (byte) 0x10;

	/**
	 * MPRM Server: Identifies a synchronization request.
	 */
	public static final byte SYNC_REQ = MPRM_REQ_MASK | (0x00 << 1);

	/**
	 * MPRM Client CU: Identifies a synchronization response.
	 */
	public static final byte SYNC_RESP = SYNC_REQ | RESPONSE_MASK;

	/**
	 * MPRM Server: Identifies a sync_type request.
	 */
	public static final byte SYNC_TYPE_REQ = MPRM_REQ_MASK | (0x01 << 1);

	/**
	 * MPRM Client CU: Identifies a sync_type response.
	 */
	public static final byte SYNC_TYPE_RESP = SYNC_TYPE_REQ | RESPONSE_MASK;

	/**
	 * MPRM Server: Identifies a sync_cu request.
	 */
	public static final byte SYNC_CU_REQ = MPRM_REQ_MASK | (0x02 << 1);

	/**
	 * MPRM Client CU: Identifies a sync_cu response.
	 */
	public static final byte SYNC_CU_RESP = SYNC_CU_REQ | RESPONSE_MASK;

	/**
	 * MPRM Server: Identifies a invoke request.
	 */
	public static final byte INVOKE_REQ = MPRM_REQ_MASK | (0x03 << 1);

	/**
	 * MPRM Client CU: Identifies a invoke response.
	 */
	public static final byte INVOKE_RESP = INVOKE_REQ | RESPONSE_MASK;

	/**
	 * MPRM Server: Identifies a set_config request.
	 */
	public static final byte SET_CONFIG_REQ = MPRM_REQ_MASK | (0x04 << 1);

	/**
	 * MPRM Client CU: Identifies a set_config response.
	 */
	public static final byte SET_CONFIG_RESP = SET_CONFIG_REQ | RESPONSE_MASK;

	/**
	 * Identifies a sync_state request.
	 */
	public static final byte SYNC_STATE_REQ = 0 << 1;

	/**
	 * Identifies a sync_state response.
	 */
	public static final byte SYNC_STATE_RESP = SYNC_STATE_REQ | RESPONSE_MASK;

	/**
	 * Identifies a sync_mtp_ids request.
	 */
	public static final byte SYNC_MTP_IDS_REQ = 1 << 1;

	/**
	 * Identifies a sync_mtp_ids response.
	 */
	public static final byte SYNC_MTP_IDS_RESP = SYNC_MTP_IDS_REQ | RESPONSE_MASK;

	/**
	 * Identifies a sync_mtp_info request.
	 */
	public static final byte SYNC_MTP_INFO_REQ = 2 << 1;

	/**
	 * Identifies a sync_mtp_info response.
	 */
	public static final byte SYNC_MTP_INFO_RESP = SYNC_MTP_INFO_REQ | RESPONSE_MASK;

	/**
	 * Identifies a sync_set_id request.
	 */
	public static final byte SYNC_SET_ID_REQ = 3 << 1;

	/**
	 * Identifies a sync_set_id response.
	 */
	public static final byte SYNC_SET_ID_RESP = SYNC_SET_ID_REQ | RESPONSE_MASK;

	/**
	 * Identifies an event request.
	 */
	public static final byte EVENT_REQ = 4 << 1;

	/**
	 * Identifies an event response.
	 */
	public static final byte EVENT_RESP = EVENT_REQ | RESPONSE_MASK;

	/**
	 * Identifies an event_custom_serializer request.
	 */
	public static final byte EVENT_CUSTOM_SERIALIZER_REQ = 5 << 1;

	/**
	 * Identifies an event_custom_serializer response.
	 */
	public static final byte EVENT_CUSTOM_SERIALIZER_RESP = EVENT_CUSTOM_SERIALIZER_REQ
			| RESPONSE_MASK;

	/**
	 * The default size of the icon image, that may be sent.
	 */
	public static final int DEFAULT_ICON_SIZE = 16;

	/**
	 * The placeholder used instead of a <code>null</code> value.
	 */
	private static final String NULL_VAL = "<<NULL>>"; //$NON-NLS-1$

	/**
	 * Wraps the value to provide means for differentiating a real <i>null</i>
	 * value stored in properties and a value that is <i>null</i> according to
	 * the platform.
	 * 
	 * @param value
	 *            the value to wrap
	 * @return the given value or {@link #NULL_VAL} if the given is value is
	 *         null
	 */
	public static Object wrapNull(Object value) {
		// A null becomes the placeholder string; any other value, including an empty string,
		// passes through as is.
		return value == null ? NULL_VAL : value;
	}

	/**
	 * Unwraps the wrapped value. See {@link #wrapNull(Object)} for details.
	 * 
	 * @param value
	 *            the value to unwrap
	 * @return <code>null</code> if the given value equals
	 *         {@link #NULL_VAL} or the given value itself
	 */
	public static Object unwrapNull(Object value) {
		// The test calls equals on the placeholder, so a null or any non-matching value comes back
		// unchanged, and only a value equal to the placeholder text turns into null.
		return NULL_VAL.equals(value) ? null : value;
	}

	/**
	 * Converts a 2D string array with length 2 in the 2nd dimension to a 1D
	 * string array of size twice the input one.
	 * 
	 * @param value
	 *            the 2D input array
	 * @return a 1D array or <code>null</code> if the input is <code>null</code>
	 */
	public static String[] to1DStringArray(String[][] value) {
		// A null input gives null rather than an empty array, and to2DStringArray keeps the same
		// rule.
		if (value == null) {
			return null;
		}

		// Each row adds two slots, so 3 rows give 6 entries; only elements 0 and 1 of a row are
		// read, and a row shorter than two throws ArrayIndexOutOfBoundsException.
		String array[] = new String[value.length * 2];
		// Both indexes run from the end: i walks the rows downward and j drops by two per row, so
		// row i fills slots 2i and 2i+1.
		for (int i = value.length, j = array.length; i-- > 0;) {
			// Within each pair the second element lands first, so {{"a","b"},{"c","d"}} becomes
			// {"b","a","d","c"}, the layout to2DStringArray expects.
			array[--j] = value[i][0];
			array[--j] = value[i][1];
		}
		return array;
	}

	/**
	 * Converts a 1D array to a 2D array with length 2 in the 2nd dimension. The
	 * size of the input array should be even. The size of the output array is
	 * twice smaller than the input one.
	 * 
	 * @param value
	 *            the 1D input array
	 * @return a 2D array or <code>null</code> if the input is <code>null</code>
	 * @exception IllegalArgumentException
	 *                if the input array does not have an even length
	 */
	public static String[][] to2DStringArray(String[] value) {
		if (value == null) {
			return null;
		}
		// Odd lengths cannot split into pairs; an empty array passes this check and yields new
		// String[0][2] with no rows.
		if (value.length % 2 == 1) {
			throw new IllegalArgumentException(
					"The 1D array length must be 2n!"); //$NON-NLS-1$
		}

		// There are half as many rows as entries, each row with two slots, so 6 entries give 3
		// rows.
		String array[][] = new String[value.length / 2][2];
		// Mirrors the loop in to1DStringArray: slot 2i+1 goes to column 0 and slot 2i to column 1,
		// so {"b","a","d","c"} comes back as {{"a","b"},{"c","d"}}.
		for (int i = array.length, j = value.length; i-- > 0;) {
			array[i][0] = value[--j];
			array[i][1] = value[--j];
		}
		return array;
	}
}

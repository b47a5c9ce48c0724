/*
 * Presents a controllable unit as a read-only Dictionary for filter matching. The keys are one
 * "stateVar:"-prefixed entry per name in the unit's interface, followed by the fixed keys type,
 * id, var and devtype. Values are looked up when read: state variables through queryStateVar on
 * the unit, fixed keys from the constructor arguments. keys and elements walk the same positions
 * in the same order, so the nth key pairs with the nth element.
 */
package com.zalnoren.mprm.gateway.impl.cuagent.match;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.NoSuchElementException;

public class MatchDict extends Dictionary {
	private static final String NULL = "";

	private final String cuType;
	private final String cuId;
	private final String varId;
	private final CU cu;

	/**
	 * Null type, id and var become the empty string, so the fixed keys never yield null through
	 * get or elements.
	 */
	public MatchDict(String cuType, String cuId, String varId, CU cu) {
		this.cuType = cuType == null ? NULL : cuType;
		this.cuId = cuId == null ? NULL : cuId;
		this.varId = varId == null ? NULL : varId;
		this.cu = cu;
	}

	public Enumeration keys() {
		return new Enumeration() {
			private int pos;
			public boolean hasMoreElements() {
				return pos < size();
			}

			public Object nextElement() {
				if (!hasMoreElements()) {
					throw new NoSuchElementException();
				}

				if (cu != null && pos < cu.getInterface().length) {
					return "stateVar:" + cu.getInterface()[pos++];
				}

				// Positions past the interface names map to the fixed keys: with an interface of 2
				// names, pos 2 gives off 0 ("type") and pos 5 gives off 3 ("devtype").
				int off = cu == null ? pos : pos - cu.getInterface().length;
				pos++;
				return off == 0 ? "type" : off == 1 ? "id" : off == 2 ? "var" : "devtype";
			}
		};
	}

	public Enumeration elements() {
		return new Enumeration() {
			private int pos;
			public boolean hasMoreElements() {
				return pos < size();
			}

			public Object nextElement() {
				if (!hasMoreElements()) {
					throw new NoSuchElementException();
				}

				if (cu != null && pos < cu.getInterface().length) {
					Object val = cu.queryStateVar(cu.getInterface()[pos++]);
					return val == null ? NULL : val;
				}

				int off = cu == null ? pos : pos - cu.getInterface().length;
				pos++;
				return off == 0 ? cuType : off == 1 ? cuId : off == 2 ? varId : "mprm.osgi.device";
			}
		};
	}

	public Object get(Object key) {
		// Only devtype is compared ignoring case; the other fixed keys must match exactly.
		if ("devtype".equalsIgnoreCase((String) key)) {
			return "mprm.osgi.device";
		}
		if ("type".equals(key)) {
			return cuType;
		}
		if ("id".equals(key)) {
			return cuId;
		}
		if ("var".equals(key)) {
			return varId;
		}

		// A "stateVar:" key has that prefix cut off, so "stateVar:temp" queries "temp", and a missing
		// value reads as the empty string; any other key, or any key without a unit, has no value.
		if (cu == null || !((String) key).startsWith("stateVar:")) {
			return null;
		}
		Object val = cu.queryStateVar(((String) key).substring("stateVar:".length()));
		return val == null ? NULL : val;
	}

	public boolean isEmpty() {
		return false;
	}

	public int size() {
		// The fields are non-null after construction, so this is the interface length plus the
		// four fixed keys.
		return (cu == null ? 0 : cu.getInterface().length) + (varId == null ? cuId == null ? 2 : 3 : 4);
	}

	public Object put(Object arg0, Object arg1) {
		throw new UnsupportedOperationException();
	}

	public Object remove(Object key) {
		throw new UnsupportedOperationException();
	}

	public String toString() {
		StringBuffer sb = new StringBuffer("{");
		for (Enumeration e = keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			sb.append(key).append("=").append(get(key)).append(", ");
		}
		if (sb.length() == 1) {
			sb.append("}");
		} else {
			// Drops the trailing ", " left after the last pair before closing the brace.
			sb.delete(sb.length() - 2, sb.length()).append("}");
		}
		return sb.toString();
	}
}

/*
 * A control unit seen by filter matching: the names of its state variables and a way to read one.
 */
package com.zalnoren.mprm.gateway.impl.cuagent.match;

public interface CU {
	/** The state variable names of the unit. */
	String[] getInterface();

	/** The current value of a state variable, or null. */
	Object queryStateVar(String varId);
}

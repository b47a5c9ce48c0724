/*
 * Carries one action call aimed at a cu (its type, its id, the action id and an argument object)
 * and moves these through a stream in that fixed order. writeObject emits the three strings and
 * then the argument value, and readObject reads them back in the same sequence, so the two methods
 * must change together. The no-argument constructor lets readObject fill a blank instance, and
 * getType always reports TYPE.
 */
package com.zalnoren.mprm.data.clientcu;

import com.zalnoren.mprm.commands.Command;
import com.zalnoren.mprm.util.externalizable.ObjectStreamer;
import com.zalnoren.mprm.util.externalizable.StringStreamer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class represents commands submitted by application to a concrete data
 * object(s) provided by the client.
 */
public class ClientCUCommand implements Command {

	/**
	 * The command type.
	 */
	public static final String TYPE = "osgidm.clientcu.command"; //$NON-NLS-1$

	/**
	 * The cu type name.
	 */
	private String cuType;

	/**
	 * The cu id.
	 */
	private String cuId;

	/**
	 * The command id to perform.
	 */
	private String actionId;

	/**
	 * The command arguments.
	 */
	private Object actionArgs;

	/**
	 * Empty constructor used during externalization.
	 */
	public ClientCUCommand() {
	}

	/**
	 * Constructs a command object.
	 * 
	 * @param cuType
	 *            the cu type name that should execute the action
	 * @param cuId
	 *            the id of the cu that should execute the action
	 * @param actionId
	 *            the id of the command to perform
	 * @param actionArgs
	 *            the arguments for the command to perform
	 */
	public ClientCUCommand(String cuType, String cuId, String actionId, Object actionArgs) {
		this.cuType = cuType;
		this.cuId = cuId;
		this.actionId = actionId;
		this.actionArgs = actionArgs;
	}

	/**
	 * @see com.zalnoren.mprm.commands.Command#getType()
	 */
	public String getType() {
		return TYPE;
	}

	/**
	 * @see com.zalnoren.util.io.Externalizable#readObject(java.io.InputStream)
	 */
	public void readObject(InputStream iStream) throws IOException {
		// A stream that already is a DataInputStream is used directly; any other stream is wrapped
		// so the streamer helpers can read typed data.
		DataInputStream in = iStream instanceof DataInputStream ? (DataInputStream) iStream
				: new DataInputStream(iStream);
		// The field order here must match writeObject exactly, because reading one field out of
		// place would shift every later value.
		cuType = StringStreamer.readString(in);
		cuId = StringStreamer.readString(in);
		actionId = StringStreamer.readString(in);
		// The argument is read as a general value rather than a string, since the field is typed
		// as Object.
		actionArgs = ObjectStreamer.readValue(in);
	}

	/**
	 * @see com.zalnoren.util.io.Externalizable#writeObject(java.io.OutputStream)
	 */
	public void writeObject(OutputStream oStream) throws IOException {
		DataOutputStream out = oStream instanceof DataOutputStream ? (DataOutputStream) oStream
				: new DataOutputStream(oStream);
		StringStreamer.writeString(out, cuType);
		StringStreamer.writeString(out, cuId);
		StringStreamer.writeString(out, actionId);
		// The arguments go last, after the three strings, and are written through ObjectStreamer
		// rather than as text.
		ObjectStreamer.writeValue(out, actionArgs);
	}	

	/**
	 * Returns the cu type name.
	 */
	public String getCuType() {
		return cuType;
	}

	/**
	 * Returns the id of the target cu.
	 */
	public String getCuId() {
		return cuId;
	}

	/**
	 * Returns the id of an action to apply on the cu.
	 */
	public String getActionId() {
		return actionId;
	}

	/**
	 * Returns the arguments for the action to be applied.
	 */
	public Object getActionArgs() {
		return actionArgs;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// Renders as type[.id].action(args); for example, type t, id 7, action run and a null
		// argument give ClientCUCommand: t[.7].run(null).
		return new StringBuffer().append("ClientCUCommand: ").append(cuType).append("[.").append(cuId) //$NON-NLS-1$ //$NON-NLS-2$
				.append("].").append(actionId).append("(").append(actionArgs).append(")").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}

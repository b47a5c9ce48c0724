/*
 * Carries one MTP's id, optional version and abstract flag, sends them through a stream and puts
 * them in order. writeObject and readObject use the same order: id, then version, then the flag as
 * a boolean. compareTo ranks by id, then version, then flag, with a non-abstract entry ahead of an
 * abstract one, and equals is true exactly when compareTo returns 0. setAbstract can only clear
 * the flag, so it turns true again only through readObject or a new instance.
 */
package com.zalnoren.mprm.data.clientcu;

import com.zalnoren.mprm.util.externalizable.StringStreamer;
import com.zalnoren.util.io.Externalizable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class is used to transfer MTPs state information between the server
 * and the client. MTPInfo is comparable with another MTPInfo: 
 * only if they have the same id and version fields and 
 * the same or abstract() == true. If two MTPInfo objects have the same id and version 
 * but one is abstract() == false and the other is abstract() == true 
 * the first has precedence over the second.<br>
 * This rule is needed in order to process correctly the MTPs which 
 * get into an abstract state.
 */
public class MTPInfo implements Externalizable, Comparable {
	
	/**
	 * MTP id description.
	 */
	private String id;
	
	/**
	 * MTP version description.
	 */
	private String version;
	
	/**
	 * Defines whether the MTP is in abstract state.
	 */
	private boolean isAbstract;
	
	/**
	 * Constructs a default empty instance to be used during externalization.
	 */
	public MTPInfo() {
	}
	
	/**
	 * Creates a MTPInfo, containing information about a MTP with the specified_type id,
	 * version and info about its state - abstract or not.
	 * 
	 * @param id id specified by the MTP, it's mandatory field
	 * @param version of the MTP, it's optional field, it can be specified in a form major.minor.micro.qualifier or
	 * <code>null</code> must be passed instead.
	 * @param isAbstract true for abstract MTPs, false for ready MTPs
	 */
	public MTPInfo(String id, String version, boolean isAbstract) {
		this.id = id;
		this.version = version;
		this.isAbstract = isAbstract;
	}
	
	/**
	 * @see com.zalnoren.util.io.Externalizable#readObject(java.io.InputStream)
	 */
	public void readObject(InputStream is) throws IOException {
		DataInputStream dis = is instanceof DataInputStream ? (DataInputStream) is
				: new DataInputStream(is);
		id = StringStreamer.readString(dis);
		version = StringStreamer.readString(dis);
		// The flag follows the two strings, matching the order used in writeObject.
		isAbstract = dis.readBoolean();
	}

	/**
	 * @see com.zalnoren.util.io.Externalizable#writeObject(java.io.OutputStream)
	 */
	public void writeObject(OutputStream os) throws IOException {
		DataOutputStream dos = os instanceof DataOutputStream ? (DataOutputStream) os
				: new DataOutputStream(os);
		StringStreamer.writeString(dos, id);
		StringStreamer.writeString(dos, version);
		dos.writeBoolean(isAbstract);
	}
	
	/**
	 * Gets the id of this MTP. 
	 * 
	 * @return the id of this MTP.
	 */
	public String getId() {
		return id;
	}
	
	/**
	 * Gets the version of this MTP, return null if the version of this MTP is not set.
	 * 
	 * @return the version of this MTP.
	 */
	public String getVersion() {
		return version;
	}
	
	/**
	 * Returns information about the state of this MTP - abstract(true) or ready(false).
	 * 
	 * @return true for abstract MTPs, false for ready MTPs
	 */
	public boolean isAbstract() {
		return isAbstract;
	}	
	/**
	 * Sets the MTP state to non-abstract if <code>false</code> is passed as parameter.
	 * If the state has already been set to non-abstract it can not be changed by this method 
	 * so nothing will happen. 
	 * 
	 * To set the MTP state to abstract you must create new instance of MTPInfo.
	 * 
	 * @param isAbstract <code>false</code> to mark the MTP as non-abstract
	 */
	public void setAbstract(boolean isAbstract) {
		// Only a change from true to false happens; passing true, or passing false when the flag
		// is already false, leaves the flag alone.
		if (!isAbstract && this.isAbstract) {
			this.isAbstract = false;
		}
	}
	
	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// Prints [id:version] and adds ", abstract" before the closing bracket when the flag is
		// set, for example [x:null, abstract].
		return new StringBuffer()
			.append('[')
			.append(id).append(':').append(version)
			.append(isAbstract ? ", abstract]" : "]").toString(); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	/**
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo(Object obj) {
		if (obj instanceof MTPInfo) {
			MTPInfo mtpInfo = (MTPInfo)obj;
			// Requires a non-null id on this instance; ids sort as plain strings.
			int c = id.compareTo(mtpInfo.id);
			if (c != 0) {
				return c;
			}
			// A missing version sorts before any present one, and present versions compare as
			// plain strings, so "1.10" ranks before "1.9".
			c = version == null 
				? (mtpInfo.version == null ? 0 : -1)
				: (mtpInfo.version == null ? 1 : version.compareTo(mtpInfo.version));
			if (c != 0) {
				return c;
			}
			// The flags count as 0 or 1, so a non-abstract entry minus an abstract one gives -1
			// and the non-abstract entry comes first.
			return (isAbstract ? 1 : 0) - (mtpInfo.isAbstract ? 1 : 0);
		}
		// Any other object, null included, ranks this entry higher and is never equal to it.
		return 1;
	}	
	
	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		// Equality needs the same id, version and flag, so an abstract entry and a non-abstract
		// entry with the same id and version are not equal.
		return compareTo(obj) == 0;
	}			
	
	/**
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		// Built from the same id, version and flag that equals compares.
		return ((id == null ? 0 : id.hashCode()) * 31 + (version == null ? 0 : version.hashCode())) * 2
			+ (isAbstract ? 1 : 0);
	}
		
}

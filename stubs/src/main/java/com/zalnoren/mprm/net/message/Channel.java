/* Replacement of an outside API, written from its callers in this project (called members only). */
package com.zalnoren.mprm.net.message;

/** A raw data channel of a connection (not used by this project's handlers). */
public interface Channel {
}

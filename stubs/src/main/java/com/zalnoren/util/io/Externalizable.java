/* Replacement of an outside API, written from its callers in this project (called members only). */
package com.zalnoren.util.io;

import java.io.InputStream;
import java.io.OutputStream;

/** An object that writes itself to a stream and reads itself back. */
public interface Externalizable {
  void writeObject(OutputStream os) throws Exception;
  void readObject(InputStream is) throws Exception;
}

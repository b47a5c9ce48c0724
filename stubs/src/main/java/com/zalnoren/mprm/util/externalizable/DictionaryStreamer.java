/* Replacement of an outside API, written from its callers in this project (called members only). */
package com.zalnoren.mprm.util.externalizable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Dictionary;
import java.util.Enumeration;

/** Dictionaries on data streams: the size (-1 for null), then each key and value. */
public class DictionaryStreamer {
  public static void writeDictionary(DataOutputStream dos, Dictionary d) throws IOException {
    dos.writeInt(d == null ? -1 : d.size());
    if (d != null) {
      for (Enumeration keys = d.keys(); keys.hasMoreElements();) {
        Object key = keys.nextElement();
        ObjectStreamer.writeValue(dos, key);
        ObjectStreamer.writeValue(dos, d.get(key));
      }
    }
  }

  /** Fills into with what writeDictionary wrote and returns it, or null for a null dictionary. */
  public static Dictionary readDictionary(DataInputStream dis, Dictionary into) throws IOException {
    int n = dis.readInt();
    if (n < 0) {
      return null;
    }
    for (int i = 0; i < n; i++) {
      Object key = ObjectStreamer.readValue(dis);
      into.put(key, ObjectStreamer.readValue(dis));
    }
    return into;
  }
}

/* Replacement of an outside API, written from its callers in this project (called members only). */
package com.zalnoren.mprm.util.externalizable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Strings and string arrays on data streams, null included. */
public class StringStreamer {
  public static void writeString(DataOutputStream dos, String s) throws IOException {
    dos.writeBoolean(s != null);
    if (s != null) {
      dos.writeUTF(s);
    }
  }

  public static String readString(DataInputStream dis) throws IOException {
    return dis.readBoolean() ? dis.readUTF() : null;
  }

  public static void writeStringArray(DataOutputStream dos, String[] a) throws IOException {
    dos.writeInt(a == null ? -1 : a.length);
    for (int i = 0; a != null && i < a.length; i++) {
      writeString(dos, a[i]);
    }
  }

  public static String[] readStringArray(DataInputStream dis) throws IOException {
    int n = dis.readInt();
    if (n < 0) {
      return null;
    }
    String[] a = new String[n];
    for (int i = 0; i < n; i++) {
      a[i] = readString(dis);
    }
    return a;
  }
}

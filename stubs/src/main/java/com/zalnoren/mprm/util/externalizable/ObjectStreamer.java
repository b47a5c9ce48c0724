/* Replacement of an outside API, written from its callers in this project (called members only). */
package com.zalnoren.mprm.util.externalizable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Dictionary;
import java.util.Hashtable;

/**
 * Values on data streams behind a one-byte tag: null, the boxed primitives, strings, arrays (by
 * component class), dictionaries, and any other Serializable value in Java serialized form.
 */
public class ObjectStreamer {
  private static final Class[] PRIMITIVES = {int.class, long.class, boolean.class, double.class,
    float.class, short.class, byte.class, char.class};

  public static void writeValue(DataOutputStream dos, Object v) throws IOException {
    if (v == null) {
      dos.write('N');
    } else if (v instanceof String) {
      dos.write('s');
      dos.writeUTF((String) v);
    } else if (v instanceof Integer) {
      dos.write('i');
      dos.writeInt(((Integer) v).intValue());
    } else if (v instanceof Long) {
      dos.write('l');
      dos.writeLong(((Long) v).longValue());
    } else if (v instanceof Boolean) {
      dos.write('z');
      dos.writeBoolean(((Boolean) v).booleanValue());
    } else if (v instanceof Double) {
      dos.write('d');
      dos.writeDouble(((Double) v).doubleValue());
    } else if (v instanceof Float) {
      dos.write('f');
      dos.writeFloat(((Float) v).floatValue());
    } else if (v.getClass().isArray()) {
      dos.write('[');
      Class c = v.getClass().getComponentType();
      dos.writeUTF(c.getName());
      int n = Array.getLength(v);
      dos.writeInt(n);
      for (int i = 0; i < n; i++) {
        writeValue(dos, Array.get(v, i));
      }
    } else if (v instanceof Dictionary) {
      dos.write('D');
      DictionaryStreamer.writeDictionary(dos, (Dictionary) v);
    } else if (v instanceof Serializable) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ObjectOutputStream oos = new ObjectOutputStream(bytes);
      oos.writeObject(v);
      oos.close();
      dos.write('S');
      dos.writeInt(bytes.size());
      bytes.writeTo(dos);
    } else {
      throw new IOException("Can't write value of " + v.getClass().getName());
    }
  }

  public static Object readValue(DataInputStream dis) throws IOException {
    int tag = dis.read();
    switch (tag) {
      case 'N': return null;
      case 's': return dis.readUTF();
      case 'i': return Integer.valueOf(dis.readInt());
      case 'l': return Long.valueOf(dis.readLong());
      case 'z': return Boolean.valueOf(dis.readBoolean());
      case 'd': return Double.valueOf(dis.readDouble());
      case 'f': return Float.valueOf(dis.readFloat());
      case '[': {
        Class c = componentType(dis.readUTF());
        int n = dis.readInt();
        Object a = Array.newInstance(c, n);
        for (int i = 0; i < n; i++) {
          Array.set(a, i, readValue(dis));
        }
        return a;
      }
      case 'D': return DictionaryStreamer.readDictionary(dis, new Hashtable());
      case 'S': {
        byte[] b = new byte[dis.readInt()];
        dis.readFully(b);
        try {
          return new ObjectInputStream(new ByteArrayInputStream(b)).readObject();
        } catch (ClassNotFoundException e) {
          throw new IOException(e.toString());
        }
      }
      default: throw new IOException("Unknown value tag: " + tag);
    }
  }

  private static Class componentType(String name) throws IOException {
    for (int i = 0; i < PRIMITIVES.length; i++) {
      if (PRIMITIVES[i].getName().equals(name)) {
        return PRIMITIVES[i];
      }
    }
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      return Object.class;
    }
  }
}

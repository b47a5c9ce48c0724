/* Replacement of an outside API, written from its callers in this project (called members only). */
package com.zalnoren.util.hash;

/**
 * Open-addressing hash from object keys to int values (not synchronized). keys and values are the
 * raw slots: an unused slot holds a null key.
 */
public class HashObjIntNS {
  public Object[] keys;
  public int[] values;
  private int size;

  public HashObjIntNS() {
    this(8);
  }

  public HashObjIntNS(int capacity) {
    int n = 4;
    while (n < capacity * 2) {
      n <<= 1;
    }
    keys = new Object[n];
    values = new int[n];
  }

  private int slot(Object key) {
    int i = (key.hashCode() & 0x7fffffff) & (keys.length - 1);
    while (keys[i] != null && !keys[i].equals(key)) {
      i = (i + 1) & (keys.length - 1);
    }
    return i;
  }

  public void put(Object key, int value) {
    if ((size + 1) * 2 > keys.length) {
      Object[] oldKeys = keys;
      int[] oldValues = values;
      keys = new Object[oldKeys.length * 2];
      values = new int[oldKeys.length * 2];
      size = 0;
      for (int i = 0; i < oldKeys.length; i++) {
        if (oldKeys[i] != null) {
          put(oldKeys[i], oldValues[i]);
        }
      }
    }
    int i = slot(key);
    if (keys[i] == null) {
      keys[i] = key;
      size++;
    }
    values[i] = value;
  }

  /** The value of the key, or 0 when it is absent. */
  public int get(Object key) {
    int i = slot(key);
    return keys[i] == null ? 0 : values[i];
  }

  public boolean containsKey(Object key) {
    return keys[slot(key)] != null;
  }

  public int size() {
    return size;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer("{");
    for (int i = 0; i < keys.length; i++) {
      if (keys[i] != null) {
        sb.append(sb.length() > 1 ? ", " : "").append(keys[i]).append('=').append(values[i]);
      }
    }
    return sb.append('}').toString();
  }
}

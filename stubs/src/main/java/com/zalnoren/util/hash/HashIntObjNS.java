/* Replacement of an outside API, written from its callers in this project (called members only). */
package com.zalnoren.util.hash;

/**
 * Open-addressing hash from int keys to object values (not synchronized). keys holds the raw
 * slots; get returns null for a key that is absent.
 */
public class HashIntObjNS {
  public int[] keys;
  public Object[] values;
  private int size;

  public HashIntObjNS() {
    this(4);
  }

  public HashIntObjNS(int capacity) {
    int n = 4;
    while (n < capacity * 2) {
      n <<= 1;
    }
    keys = new int[n];
    values = new Object[n];
  }

  private int slot(int key) {
    int i = (key * 0x9E3779B1 >>> 1) & (keys.length - 1);
    while (values[i] != null && keys[i] != key) {
      i = (i + 1) & (keys.length - 1);
    }
    return i;
  }

  public void put(int key, Object value) {
    if ((size + 1) * 2 > keys.length) {
      int[] oldKeys = keys;
      Object[] oldValues = values;
      keys = new int[oldKeys.length * 2];
      values = new Object[oldKeys.length * 2];
      size = 0;
      for (int i = 0; i < oldKeys.length; i++) {
        if (oldValues[i] != null) {
          put(oldKeys[i], oldValues[i]);
        }
      }
    }
    int i = slot(key);
    if (values[i] == null) {
      size++;
    }
    keys[i] = key;
    values[i] = value;
  }

  public Object get(int key) {
    return values[slot(key)];
  }

  public int size() {
    return size;
  }
}

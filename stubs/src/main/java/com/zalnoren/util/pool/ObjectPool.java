/* Replacement of an outside API, written from its callers in this project (called members only). */
package com.zalnoren.util.pool;

import java.lang.reflect.Constructor;

/**
 * Keeps released objects of one class for reuse; getObject makes a new one (through the class's
 * no-argument constructor) when none is free. The pool holds at most size objects and grows its
 * store by factor when needed; shrink drops the free objects.
 */
public class ObjectPool {
  private final Constructor ctor;
  private final int factor;
  private Object[] free;
  private int count;

  public ObjectPool(Class type, int size, int factor, int initial) {
    try {
      ctor = type.getDeclaredConstructor();
      ctor.setAccessible(true);
    } catch (NoSuchMethodException e) {
      throw new IllegalArgumentException(type + " has no no-argument constructor");
    }
    this.factor = Math.max(factor, 1);
    free = new Object[Math.max(size, 1)];
    for (int i = 0; i < initial; i++) {
      releaseObject(newObject());
    }
  }

  private Object newObject() {
    try {
      return ctor.newInstance();
    } catch (Exception e) {
      throw new IllegalStateException(e.toString());
    }
  }

  public synchronized Object getObject() {
    if (count == 0) {
      return newObject();
    }
    Object o = free[--count];
    free[count] = null;
    return o;
  }

  public synchronized void releaseObject(Object o) {
    if (count == free.length) {
      Object[] n = new Object[free.length + factor];
      System.arraycopy(free, 0, n, 0, count);
      free = n;
    }
    free[count++] = o;
  }

  public synchronized void shrink() {
    free = new Object[factor];
    count = 0;
  }
}

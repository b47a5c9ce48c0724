/* Replacement of an outside API, written from its callers in this project (called members only). */
package com.zalnoren.mbs.services.db;

import com.zalnoren.util.io.Externalizable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A tree of named nodes, each holding a value and its type code (0 none, 2 string or strings,
 * 12 bytes, 20 an Externalizable kept as its bytes, 30 int, 31 long). The whole tree is kept in
 * memory and written to its file by save; a new DB reads the file back.
 */
public class DB {
  private static class Node implements Serializable {
    private static final long serialVersionUID = 1L;
    Object value;
    byte type;
    final Map children = new LinkedHashMap();
  }

  private final File file;
  private Node root = new Node();

  public DB(File file) throws IOException {
    this.file = file;
    if (file.exists()) {
      ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
      try {
        root = (Node) in.readObject();
      } catch (ClassNotFoundException e) {
        throw new IOException(e.toString());
      } finally {
        in.close();
      }
    }
  }

  private Node node(String[] path, boolean create) {
    Node n = root;
    for (int i = 0; i < path.length && n != null; i++) {
      Node child = (Node) n.children.get(path[i]);
      if (child == null && create) {
        child = new Node();
        n.children.put(path[i], child);
      }
      n = child;
    }
    return n;
  }

  private Node existing(String[] path) throws IOException {
    Node n = node(path, false);
    if (n == null || n.value == null) {
      throw new IOException("No value at " + String.join("/", path));
    }
    return n;
  }

  public synchronized void setValue(String[] path, Object value, byte type) throws IOException {
    if (value instanceof Externalizable) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try {
        ((Externalizable) value).writeObject(bytes);
      } catch (Exception e) {
        throw new IOException(e.toString());
      }
      value = bytes.toByteArray();
    }
    Node n = node(path, true);
    n.value = value;
    n.type = type;
  }

  public void setValue(String[] path, int value) throws IOException {
    setValue(path, Integer.valueOf(value), (byte) 30);
  }

  public void setValue(String[] path, long value) throws IOException {
    setValue(path, Long.valueOf(value), (byte) 31);
  }

  /** The value at path, or null when there is none; an Externalizable comes back as its bytes. */
  public synchronized Object getValue(String[] path) {
    Node n = node(path, false);
    return n == null ? null : n.value;
  }

  /**
   * Reads the Externalizable stored at path into the given object. A missing node or unreadable
   * bytes are an IOException; a present node whose value was set to null is not.
   */
  public synchronized void getValue(String[] path, Externalizable into) throws IOException {
    Node n = node(path, false);
    if (n != null && n.value == null) {
      throw new IllegalStateException("Value cleared at " + String.join("/", path));
    }
    try {
      into.readObject(new ByteArrayInputStream((byte[]) existing(path).value));
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException(e.toString());
    }
  }

  public synchronized int getIntValue(String[] path) throws IOException {
    return ((Number) existing(path).value).intValue();
  }

  public synchronized long getLongValue(String[] path) throws IOException {
    return ((Number) existing(path).value).longValue();
  }

  public synchronized boolean isPresent(String[] path) {
    return node(path, false) != null;
  }

  /** The child names of the node at path, or null when the node is absent. */
  public synchronized String[] list(String[] path, byte order) {
    Node n = node(path, false);
    return n == null ? null : (String[]) n.children.keySet().toArray(new String[n.children.size()]);
  }

  public synchronized void delete(String[] path) {
    Node parent = node(java.util.Arrays.copyOf(path, path.length - 1), false);
    if (parent != null) {
      parent.children.remove(path[path.length - 1]);
    }
  }

  /** Moves the node at source, with its subtree, under the node at destParent. */
  public synchronized void move(String[] source, String[] destParent) {
    Node n = node(source, false);
    if (n != null) {
      delete(source);
      node(destParent, true).children.put(source[source.length - 1], n);
    }
  }

  public synchronized void save() throws IOException {
    File parent = file.getAbsoluteFile().getParentFile();
    if (parent != null) {
      parent.mkdirs();
    }
    ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
    try {
      out.writeObject(root);
    } finally {
      out.close();
    }
  }
}

/* Replacement of an outside API, written from its callers in this project (called members only). */
package org.mbs.services.cu.async;

public interface ResultCallback {
  String getId();
  void setResult(Object result);
  void setError(Exception error);
}

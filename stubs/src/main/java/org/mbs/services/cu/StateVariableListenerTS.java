/* Replacement of an outside API, written from its callers in this project (called members only). */
package org.mbs.services.cu;

public interface StateVariableListenerTS {
  void stateVariableChanged(String type, String id, String varId, Object value, long timestamp);
}

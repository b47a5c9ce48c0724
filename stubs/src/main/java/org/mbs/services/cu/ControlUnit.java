/* Replacement of an outside API, written from its callers in this project (called members only). */
package org.mbs.services.cu;

public interface ControlUnit {
  String getType();
  String getId();
  Object queryStateVariable(String varId);
  Object invokeAction(String actionId, Object args) throws Exception;
}

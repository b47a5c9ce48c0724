/* Replacement of an outside API, written from its callers in this project (called members only). */
package org.mbs.services.cu.spi;

import java.util.Dictionary;

public interface CUAdminCallback {
  void controlUnitEvent(int eventType, String type, String id);
  void controlUnitEvent(int eventType, String type, String id, long timestamp);
  void hierarchyChanged(int eventType, String type, String id, String parentType, String parentId);
  void hierarchyChanged(int eventType, String type, String id, String parentType, String parentId, long timestamp);
  void stateVariableChanged(String type, String id, String varId, Object value);
  void stateVariableChanged(String type, String id, String varId, Object value, long timestamp);
  void stateVariablesChanged(String type, String id, Dictionary values);
  void stateVariablesChanged(String type, String id, Dictionary values, long timestamp);
}

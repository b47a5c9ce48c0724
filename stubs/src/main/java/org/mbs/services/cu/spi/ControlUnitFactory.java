/* Replacement of an outside API, written from its callers in this project (called members only). */
package org.mbs.services.cu.spi;

import org.mbs.services.cu.ControlUnit;

public interface ControlUnitFactory {
  void setControlUnitCallback(CUAdminCallback callback);
  ControlUnit getControlUnit(String id);
  String[] getControlUnits(String parentType, String parentId);
  String[] listControlUnits();
  String[] findControlUnits(String finderId, Object args) throws Exception;
  String[] getParents(String childId, String parentType);
  Object queryStateVariable(String id, String varId);
  Object invokeAction(String id, String actionId, Object args) throws Exception;
  String createControlUnit(String ctorId, Object args) throws Exception;
  void destroyControlUnit(String id) throws Exception;
}

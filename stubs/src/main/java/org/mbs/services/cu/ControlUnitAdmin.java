/* Replacement of an outside API, written from its callers in this project (called members only). */
package org.mbs.services.cu;

public interface ControlUnitAdmin {
  String[] getControlUnitTypes();
  String getControlUnitTypeVersion(String type);
  String[] findControlUnits(String type, String finderId, Object args) throws Exception;
  ControlUnit getControlUnit(String type, String id);
  Object queryStateVariable(String type, String id, String varId);
  Object invokeAction(String type, String id, String actionId, Object args) throws Exception;
  String createControlUnit(String type, String ctorId, Object args) throws Exception;
  void destroyControlUnit(String type, String id) throws Exception;
  String[] getSubControlUnitTypes(String parentType);
  String[] getSubControlUnits(String parentType, String parentId, String subType);
  String[] getParentControlUnitTypes(String subType);
  String[] getParentControlUnits(String subType, String subId, String parentType);
}

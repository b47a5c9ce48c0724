/* Replacement of an outside API, written from its callers in this project (called members only). */
package org.mbs.services.cu.async;

import org.mbs.services.cu.ControlUnitAdmin;

public interface ControlUnitAdminASync extends ControlUnitAdmin {
  ControlUnitASync getControlUnitASync(String type, String id);
  void invokeAction(String type, String id, String actionId, Object args, ResultCallback callback) throws Exception;
  void createControlUnit(String type, String ctorId, Object args, ResultCallback callback) throws Exception;
  void destroyControlUnit(String type, String id, ResultCallback callback) throws Exception;
  ResultCallback getResultCallback(String id);
}

/* Replacement of an outside API, written from its callers in this project (called members only). */
package org.mbs.services.cu.async.spi;

import org.mbs.services.cu.async.ControlUnitASync;
import org.mbs.services.cu.async.ResultCallback;
import org.mbs.services.cu.spi.ControlUnitFactory;

public interface ControlUnitFactoryASync extends ControlUnitFactory {
  ControlUnitASync getControlUnitASync(String id);
  void invokeAction(String id, String actionId, Object args, ResultCallback callback) throws Exception;
  void createControlUnit(String ctorId, Object args, ResultCallback callback) throws Exception;
  void destroyControlUnit(String id, ResultCallback callback) throws Exception;
}

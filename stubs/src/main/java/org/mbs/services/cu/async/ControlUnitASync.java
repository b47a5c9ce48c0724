/* Replacement of an outside API, written from its callers in this project (called members only). */
package org.mbs.services.cu.async;

import org.mbs.services.cu.ControlUnit;

public interface ControlUnitASync extends ControlUnit {
  void invokeAction(String actionId, Object args, ResultCallback callback) throws Exception;
}

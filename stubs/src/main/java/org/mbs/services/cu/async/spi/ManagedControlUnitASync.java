/* Replacement of an outside API, written from its callers in this project (called members only). */
package org.mbs.services.cu.async.spi;

import org.mbs.services.cu.async.ControlUnitASync;
import org.mbs.services.cu.spi.CUAdminCallback;

public interface ManagedControlUnitASync extends ControlUnitASync {
  void setControlUnitCallback(CUAdminCallback callback);
}

/* Replacement of an outside API, written from its callers in this project (called members only). */
package org.mbs.services.cu.spi;

import org.mbs.services.cu.ControlUnit;

public interface ManagedControlUnit extends ControlUnit {
  void setControlUnitCallback(CUAdminCallback callback);
}

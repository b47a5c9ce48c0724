/* Replacement of an outside API, written from its callers in this project (called members only). */
package org.mbs.services.cu;

import java.util.Dictionary;

public interface StateVariableBatchListenerTS {
  void stateVariablesChanged(String type, String id, Dictionary values, long timestamp);
}

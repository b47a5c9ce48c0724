/* Replacement of an outside API, written from its callers in this project (called members only). */
package org.mbs.services.cu;

public interface ControlUnitListenerTS {
  void controlUnitEvent(int eventType, String type, String id, long timestamp);
}

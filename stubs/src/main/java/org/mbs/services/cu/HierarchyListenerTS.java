/* Replacement of an outside API, written from its callers in this project (called members only). */
package org.mbs.services.cu;

public interface HierarchyListenerTS {
  void hierarchyChanged(int eventType, String type, String id, String parentType, String parentId, long timestamp);
}

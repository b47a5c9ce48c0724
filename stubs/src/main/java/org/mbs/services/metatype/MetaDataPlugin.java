/* Replacement of an outside API, written from its callers in this project (called members only). */
package org.mbs.services.metatype;

public interface MetaDataPlugin {
  boolean processed(String pid);
}

/* Replacement of an outside API, written from its callers in this project (called members only). */
package org.mbs.services.metatype;

import java.net.URL;

public interface MetaDataManager {
  MetaTypeProviderExtern getMetaTypeProvider(String id, boolean create);
  String getMetaTypeProviderVersion(String id);
  /** The metatype XML of the id, or null. */
  URL getMetaTypeProviderResource(String id);
  long getProvidingBundle(String id);
}

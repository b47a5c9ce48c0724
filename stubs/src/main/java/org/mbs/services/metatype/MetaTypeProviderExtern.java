/* Replacement of an outside API, written from its callers in this project (called members only). */
package org.mbs.services.metatype;

import com.zalnoren.util.io.Externalizable;
import org.osgi.service.metatype.MetaTypeProvider;

public interface MetaTypeProviderExtern extends MetaTypeProvider, Externalizable {
}

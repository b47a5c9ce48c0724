/* Replacement of an outside API, written from its callers in this project (called members only). */
package org.mbs.services.metatype;

import java.util.Dictionary;
import org.osgi.service.metatype.AttributeDefinition;

public interface AttributeDefinitionEx extends AttributeDefinition {
  /** Extra properties of the attribute (such as mbs.control.version or metatype.id), or null. */
  Dictionary getProperties();
}

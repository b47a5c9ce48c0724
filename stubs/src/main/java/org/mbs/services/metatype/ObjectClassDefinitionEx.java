/* Replacement of an outside API, written from its callers in this project (called members only). */
package org.mbs.services.metatype;

import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.ObjectClassDefinition;

public interface ObjectClassDefinitionEx extends ObjectClassDefinition {
  AttributeDefinition getAttributeDefinition(String id);
  /** Nested definitions, or null. */
  ObjectClassDefinition[] getObjectClassDefinitions();
}

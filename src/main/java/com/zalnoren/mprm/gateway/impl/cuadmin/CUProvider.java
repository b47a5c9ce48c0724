package com.zalnoren.mprm.gateway.impl.cuadmin;

import org.mbs.services.cu.async.spi.ControlUnitFactoryASync;

/**
 * A provider of control units of one type.
 *
 */
public interface CUProvider extends ControlUnitFactoryASync {
  
  /**
   * Returns true if this provider knows for a given parent type.
   * 
   * @param parentType parent type
   * @return true if this provider knows for a given parent type.
   */
  boolean hasParentOfType(String parentType);
  
  /**
   * Returns an array of supported parent types or null, if this provider does not know
   * for any parent type.
   * 
   * @return supported parent types or null.
   */
  String[] getParentTypes();
  
  /**
   * Returns the version of the supported control units, or null if the version is not
   * known.
   * 
   * @return type version or null.
   */
  String getTypeVersion();
}

/*
 * Holds a control unit with the type and id of its optional parent. The parent fields can be read
 * and replaced from different threads; being volatile, each read sees the latest write to that
 * field.
 */
package com.zalnoren.mprm.gateway.impl.cuadmin;

import org.mbs.services.cu.ControlUnit;

/**
 * Stores the optional parent of a control unit.
 *
 */
class CUData {
  private final ControlUnit cu;
  
  // Parent Type and Id may be accessed/modified concurrently!
  private volatile String parentType;
  private volatile String parentId;
  
  CUData(ControlUnit cu, String parentType, String parentId) {
    this.cu = cu;
    // Goes through setParent, so construction and later changes store the parent the same way.
    setParent(parentType, parentId);
  }
  
  /**
   * Sets the parent for this control unit
   */
  void setParent(String parentType, String parentId) {
    setParentType(parentType);
    setParentId(parentId);
  }
  
  /**
   * Checks if parent type and id match
   */
  boolean hasParent(String parentType, String parentId) {
    // Uses eq, which treats two nulls as a match, so hasParent(null, null) is true for a unit
    // stored without a parent.
    return eq(parentType, getParentType()) && eq(parentId, getParentId());
  }
  
  ControlUnit getCU() {
    return cu;
  }
  
  /**
   * Sets the parent type of this control unit
   */
  void setParentType(String parentType) {
    this.parentType = parentType;
  }
  
  /**
   * Returns the parent type
   */
  String getParentType() {
    return parentType;
  }  
  
  /**
   * Sets the parent id of this control unit
   */
  void setParentId(String parentId) {
    this.parentId = parentId;
  }
  
  /*
   * Returns the parent id
   */
  String getParentId() {
    return parentId;
  }
  
  private static boolean eq(Object o1, Object o2) {
    // eq(null, null) is true and eq("a", null) is false; a null first argument is never
    // dereferenced.
    return o1 == null ? (o2 == null) : o1.equals(o2);
  }
}

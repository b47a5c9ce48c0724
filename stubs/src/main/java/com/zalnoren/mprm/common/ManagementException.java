/* Replacement of an outside API, written from its callers in this project (called members only). */
package com.zalnoren.mprm.common;

public class ManagementException extends Exception {
  private static final long serialVersionUID = 1L;

  public ManagementException(String message) {
    super(message);
  }
}

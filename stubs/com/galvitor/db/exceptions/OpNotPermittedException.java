// Stand-in for the platform's exception for an operation that is not permitted.
package com.galvitor.db.exceptions;

public class OpNotPermittedException extends DBException {

  public OpNotPermittedException(String message) {
    super(message);
  }
}

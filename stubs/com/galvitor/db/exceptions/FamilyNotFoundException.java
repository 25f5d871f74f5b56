// Stand-in for the platform's exception for a column family that does not exist.
package com.galvitor.db.exceptions;

public class FamilyNotFoundException extends DBException {

  public FamilyNotFoundException(String message) {
    super(message);
  }
}

// Stand-in for the platform's exception for a table that does not exist.
package com.galvitor.db.exceptions;

public class TableNotFoundException extends DBException {

  public TableNotFoundException(String message) {
    super(message);
  }
}

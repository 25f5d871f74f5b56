// Stand-in for the platform's exception for a table that already exists.
package com.galvitor.db.exceptions;

public class TableExistsException extends DBException {

  public TableExistsException(String message) {
    super(message);
  }
}

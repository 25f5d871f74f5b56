// Stand-in for the platform's database exception: the unchecked base of the admin API's errors.
package com.galvitor.db.exceptions;

public class DBException extends RuntimeException {

  public DBException(String message) {
    super(message);
  }

  public DBException(String message, Throwable cause) {
    super(message, cause);
  }
}

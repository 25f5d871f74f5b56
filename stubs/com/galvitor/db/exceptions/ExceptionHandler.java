// Stand-in for the platform's exception helper: turns any failure into an unchecked exception.
package com.galvitor.db.exceptions;

public final class ExceptionHandler {

  private ExceptionHandler() {
  }

  /**
   * Returns t itself when it is a RuntimeException (an Error is rethrown), else a DBException
   * wrapping it.
   */
  public static RuntimeException handle(Throwable t, String where) {
    if (t instanceof RuntimeException) {
      return (RuntimeException) t;
    }
    if (t instanceof Error) {
      throw (Error) t;
    }
    return new DBException(where + ": " + t, t);
  }
}

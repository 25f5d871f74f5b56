/*
 * Cache key pairing the caller's user name with its thread name, read back through named accessors
 * over Pair's first and second.
 */
package com.galvitor.data.gateway.ojai.store;

import com.galvitor.utils.Pair;

class UserAndThread extends Pair<String, String> {

  private static final long serialVersionUID = 3184177418654229467L;

  UserAndThread(final String userName, final String threadName) {
    super(userName, threadName);
  }

  String getUserName() {
    return getFirst();
  }

  String getThreadName() {
    return getSecond();
  }
}

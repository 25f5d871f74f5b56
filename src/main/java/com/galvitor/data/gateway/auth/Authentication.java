package com.galvitor.data.gateway.auth;

import java.security.Principal;

public interface Authentication extends Principal {
  boolean isAuthenticated();

  /**
   * Same value as getName(); the Principal name is the user name.
   */
  default String getUserName() {
    return getName();
  }

  Object getCredentials();

  /** The auth token, such as the client's token or a JWT token generated after basic authentication. */
  String getToken();
}

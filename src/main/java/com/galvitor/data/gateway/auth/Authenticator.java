/*
 * Contract for scheme-named authenticators that are configured once by init and then verify
 * client-supplied authentication objects.
 */
package com.galvitor.data.gateway.auth;

import org.ojai.Document;
import org.ojai.store.exceptions.AuthenticationException;

public interface Authenticator {
  String getScheme();

  void init(Document config) throws AuthenticationException;

  Authentication authenticate(Authentication authenticationInfo) throws AuthenticationException;
}

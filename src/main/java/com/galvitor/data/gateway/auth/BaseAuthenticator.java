/*
 * Shared helpers for authenticators: decoding a basic-auth token into user name and password, and
 * building the authenticated result that carries a freshly minted JWT.
 */
package com.galvitor.data.gateway.auth;

import com.google.common.io.BaseEncoding;
import com.galvitor.org.apache.hadoop.hbase.util.Bytes;

import org.ojai.store.exceptions.AuthenticationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseAuthenticator implements Authenticator {
  private static final Logger log = LoggerFactory.getLogger(BaseAuthenticator.class);

  private static final BaseEncoding BASE64_CODEC = BaseEncoding.base64();

  /**
   * The token lets the client use the bearer scheme on later calls; this requires
   * Authenticators.init to have set JWT_AUTHENTICATOR.
   */
  protected Authentication createAuthentication(String userName) {
    return UserInfo.builder()
        .userName(userName)
        .token(Authenticators.JWT_AUTHENTICATOR.generateToken(userName))
        .authenticated(true)
        .build();
  }

  protected String[] parseBasicAuthToken(Authentication authentication) throws AuthenticationException {
    String token = authentication.getToken();
    if (token == null) {
      throw new AuthenticationException("An auth token was not part of the authentication object.");
    }

    // First base64 decode the entire token
    String[] tokens;
    try {
      String decodedToken = Bytes.toString(BASE64_CODEC.decode(token));
      // Limit 2 splits at the first colon only, so a password keeps any colons: 'alice:a:b' gives
      // ['alice', 'a:b'], and 'alice:' gives an empty password.
      tokens = decodedToken.split(":", 2);
    } catch (IllegalArgumentException e) {
      // Invalid base64 surfaces from the decoder as IllegalArgumentException and is rethrown as an
      // authentication failure.
      log.trace("Unable to decode the authentication token.");
      throw new AuthenticationException("Unable to decode the authentication token.", e);
    }
    if (tokens.length < 2) {
      throw new AuthenticationException("The authentication token does not contain a user name and password.");
    }
    return tokens;
  }

}

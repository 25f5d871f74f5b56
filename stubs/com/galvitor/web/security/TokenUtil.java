// Stand-in for the platform's token helper: the HMAC-SHA signing key for a JWT secret, through jjwt.
package com.galvitor.web.security;

import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;

import javax.crypto.SecretKey;

public final class TokenUtil {
  private TokenUtil() {
  }

  public static SecretKey hmacShaKeyFor(String secret) {
    return Keys.hmacShaKeyFor(secret.getBytes(StandardCharsets.UTF_8));
  }
}

/*
 * Verifies bearer tokens and issues HS512-signed JWTs whose subject is the user name. init derives
 * the signing key and lifetime from configuration and must run before authenticate or
 * generateToken. Basic authenticators call generateToken after a successful login, and later
 * requests present that token. authenticate checks its signature and expiry before returning the
 * subject as the user.
 */
package com.galvitor.data.gateway.auth;

import com.galvitor.data.gateway.Configs;
import com.galvitor.web.security.TokenUtil;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.MalformedJwtException;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.UnsupportedJwtException;
import io.jsonwebtoken.security.SecurityException;

import java.util.Date;
import java.util.function.Function;

import javax.crypto.SecretKey;

import org.ojai.Document;
import org.ojai.store.exceptions.AuthenticationException;
import org.ojai.store.exceptions.ExpiredTokenException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JwtAuthenticator extends BaseAuthenticator {

  private static final Logger log = LoggerFactory.getLogger(JwtAuthenticator.class);
  private static final int NUM_SECS_IN_THIRTY_MINUTES = 1800;

  public static final String SCHEME = "bearer";

  private SecretKey signingKey;
  /**
   * Token lifetime in milliseconds, set by init; null before init.
   */
  private Long tokenExpirationMillis;

  JwtAuthenticator() {
  }

  @Override
  public void init(Document config) throws AuthenticationException {
    String authTokenSecret = Configs.getString(config, Configs.MAPR_DAG_AUTH_TOKEN_SECRET, null);
    if (authTokenSecret == null) {
      // A missing secret stops initialization; the secret is needed even when clients use only
      // basic auth, since basic logins mint JWTs.
      throw new SecurityException("A signing key was not configured for JWT authenticator");
    }
    signingKey = TokenUtil.hmacShaKeyFor(authTokenSecret);
    // The setting is in seconds: the default 1800 becomes 1,800,000 ms, i.e. thirty minutes.
    tokenExpirationMillis = Configs.getLong(config, Configs.MAPR_DAG_AUTH_TOKEN_EXPIRATION, NUM_SECS_IN_THIRTY_MINUTES) * 1000L;
    log.info("JWT token expiration duration set to {}ms.", tokenExpirationMillis);
  }

  @Override
  public Authentication authenticate(Authentication authentication) throws AuthenticationException {
    String token = authentication.getToken();
    if (token == null) {
      throw new AuthenticationException("A JWT token was not part of the authentication object.");
    }

    try {
      Claims claims = Jwts
          .parser()
          .setSigningKey(signingKey)
          .parseClaimsJws(token)
          .getBody();
      String userName = getClaim(claims, Claims::getSubject);
      // The result carries no token, so the interceptor adds no token response header for bearer
      // calls.
      return UserInfo.builder()
          .userName(userName)
          .authenticated(true)
          .build();
    } catch (ExpiredJwtException e) {
      // Expiry is reported as its own exception type so the interceptor can answer with
      // STATUS_TOKEN_EXPIRED.
      throw new ExpiredTokenException("Expired JWT token!", e);
    } catch (UnsupportedJwtException | MalformedJwtException | SecurityException | IllegalArgumentException e) {
      throw new AuthenticationException("JWT verification failed! " + e.getMessage(), e);
    }
  }

  private <T> T getClaim(Claims claims, Function<Claims, T> claimsResolver) {
    return claimsResolver.apply(claims);
  }

  String generateToken(String subject) {
    long currentTimeMillis = System.currentTimeMillis();
    Date createdDate = new Date(currentTimeMillis);
    // Issued at time t, the token expires at t plus tokenExpirationMillis, e.g. t + 1,800,000 with
    // the default.
    Date expirationDate = new Date(currentTimeMillis + tokenExpirationMillis);
    return Jwts.builder()
        .setSubject(subject)
        .setIssuedAt(createdDate)
        .setExpiration(expirationDate)
        .signWith(signingKey, SignatureAlgorithm.HS512)
        .compact();
  }

  @Override
  public String getScheme() {
    return SCHEME;
  }
}

/*
 * Builds and holds the process-wide authenticators: a JWT one for the bearer scheme and a PAM or
 * spoof one for the basic scheme, chosen by configuration. init must run before getAuthenticator,
 * since the static fields stay null until then. It must also run before any basic login, because a
 * successful one mints its token through JWT_AUTHENTICATOR.
 */
package com.galvitor.data.gateway.auth;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.galvitor.data.gateway.Configs;

import java.util.List;

import org.apache.commons.lang3.SystemUtils;
import org.ojai.Document;
import org.ojai.store.exceptions.AuthenticationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Authenticators {
  private static final Logger log = LoggerFactory.getLogger(Authenticators.class);
  public static Authenticator PAM_AUTHENTICATOR;
  public static JwtAuthenticator JWT_AUTHENTICATOR;
  public static List<Authenticator> authenticators;
  private static volatile boolean initialized = false;

  public static void init(Document config) throws AuthenticationException {
    // A failed authenticator init leaves initialized false, so a later call builds all
    // authenticators again.
    if (!initialized) {
      // When the spoof key is absent, spoofing defaults to on only when the JVM runs on Windows.
      boolean spoofAuth = Configs.getBoolean(config, Configs.MAPR_DAG_AUTH_SPOOF_AUTHENTICATOR, SystemUtils.IS_OS_WINDOWS);
      if (spoofAuth) {
        log.warn("Using spoofed authenticator, should not be used in production deployments");
      }
      PAM_AUTHENTICATOR = spoofAuth ? new SpoofPamAuthenticator() : new PamAuthenticator();
      JWT_AUTHENTICATOR = new JwtAuthenticator();
      authenticators = new ImmutableList.Builder<Authenticator>()
          .add(JWT_AUTHENTICATOR)
          .add(PAM_AUTHENTICATOR)
          .build();

      List<String> authSchemes = Lists.newArrayList();
      for (Authenticator authenticator : authenticators) {
        authenticator.init(config);
        authSchemes.add(authenticator.getScheme());
      }
      initialized = true;
      log.info("Supported authenticators: {}", authSchemes);
    }
  }

  public static Authenticator getAuthenticator(String authScheme) {
    // Matching is exact and case-sensitive; a null scheme throws NullPointerException from the
    // switch.
    switch (authScheme) {
      case JwtAuthenticator.SCHEME:
        return JWT_AUTHENTICATOR;

      case PamAuthenticator.SCHEME:
        return PAM_AUTHENTICATOR;

      default:
        throw new AuthenticationException("Unsupported authentication scheme: " + authScheme);
    }
  }
}

// Stand-in for the platform's web security manager: hands out the cluster's SSL settings.
package com.galvitor.web.security;

public final class WebSecurityManager {
  private WebSecurityManager() {
  }

  public static SslConfig getSslConfig() {
    return new SslConfig();
  }
}

// Stand-in for the platform's web security settings: the process name that prefixes every
// system property, $MAPR_HOME, and the names of the JWT settings.
package com.galvitor.web.security;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

public final class WebSecurityConfig {
  public static final WebSecurityConfig CONFIG = new WebSecurityConfig();

  private WebSecurityConfig() {
  }

  public String getProcessName() {
    return "mapr-data-service";
  }

  public String getMaprHome() {
    String home = System.getenv("MAPR_HOME");
    return home == null || home.isEmpty() ? "/opt/mapr" : home;
  }

  public String getAuthTokenPropSuffix() {
    return "auth.token.secret";
  }

  public String getAuthExprPropSuffix() {
    return "auth.token.expiration";
  }

  /** Lines of $MAPR_HOME/conf/mapr-clusters.conf, each "<cluster> secure=<true|false> <host:port>"; none when absent. */
  public List<String> getClusterLines() {
    File file = new File(getMaprHome(), "conf/mapr-clusters.conf");
    try {
      return file.canRead() ? Files.readAllLines(file.toPath()) : Collections.emptyList();
    } catch (IOException e) {
      throw new IllegalStateException("Unable to read " + file, e);
    }
  }
}

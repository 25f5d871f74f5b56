// Stand-in for the platform's native security layer: a cluster is secure when its line in
// $MAPR_HOME/conf/mapr-clusters.conf says secure=true; the user ticket file is
// $MAPR_TICKETFILE_LOCATION or /tmp/maprticket_<uid>.
package com.galvitor.security;

import com.galvitor.web.security.WebSecurityConfig;

import com.sun.security.auth.module.UnixSystem;

import java.util.Arrays;

public final class JNISecurity {
  private JNISecurity() {
  }

  public static boolean IsSecurityEnabled(String clusterName) {
    return WebSecurityConfig.CONFIG.getClusterLines().stream()
        .map(line -> Arrays.asList(line.trim().split("\\s+")))
        .anyMatch(words -> words.get(0).equals(clusterName) && words.contains("secure=true"));
  }

  public static String GetUserTicketAndKeyFileLocation() {
    String location = System.getenv("MAPR_TICKETFILE_LOCATION");
    return location != null ? location : "/tmp/maprticket_" + new UnixSystem().getUid();
  }

  /** The native layer would now use the cluster ticket for the server; nothing to do here. */
  public static void UseClusterTicketAsServerTicketInternal() {
  }
}

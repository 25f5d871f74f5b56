// Stand-in for the platform's cluster utilities: the current cluster is the first one named in
// $MAPR_HOME/conf/mapr-clusters.conf, or "default" without that file.
package com.galvitor.baseutils.cldbutils;

import com.galvitor.web.security.WebSecurityConfig;

import java.util.List;

public final class CLDBRpcCommonUtils {
  private static final CLDBRpcCommonUtils INSTANCE = new CLDBRpcCommonUtils();

  private CLDBRpcCommonUtils() {
  }

  public static CLDBRpcCommonUtils getInstance() {
    return INSTANCE;
  }

  public String getCurrentClusterName() {
    List<String> lines = WebSecurityConfig.CONFIG.getClusterLines();
    return lines.isEmpty() || lines.get(0).isBlank() ? "default" : lines.get(0).trim().split("\\s+")[0];
  }
}

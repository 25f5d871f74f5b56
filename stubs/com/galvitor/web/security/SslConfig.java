// Stand-in for the cluster's SSL settings: the server keystore passphrase from
// $MAPR_HOME/conf/ssl-server.xml (property ssl.server.keystore.password), read through Hadoop's
// Configuration; null when the file or the property is absent.
package com.galvitor.web.security;

import java.io.File;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;

public class SslConfig implements AutoCloseable {
  private final char[] serverKeystorePassword;

  SslConfig() {
    File file = new File(WebSecurityConfig.CONFIG.getMaprHome(), "conf/ssl-server.xml");
    Configuration conf = new Configuration(false);
    if (file.canRead()) {
      conf.addResource(new Path(file.toURI()));
    }
    String password = conf.get("ssl.server.keystore.password");
    serverKeystorePassword = password == null ? null : password.toCharArray();
  }

  public char[] getServerKeystorePassword() {
    return serverKeystorePassword;
  }

  @Override
  public void close() {
  }
}

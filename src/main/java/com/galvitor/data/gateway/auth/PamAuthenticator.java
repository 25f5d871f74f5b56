/*
 * Checks basic-auth user name and password against PAM, using service configurations under
 * /etc/pam.d/. init picks the configuration names: either a single service, which must be
 * readable, or a comma-separated list of which only readable entries are kept. authenticate tries
 * each kept configuration in order and returns on the first success with a minted JWT.
 */
package com.galvitor.data.gateway.auth;

import com.google.common.collect.ImmutableList;
import com.galvitor.data.gateway.Configs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jvnet.libpam.PAM;
import org.jvnet.libpam.PAMException;
import org.jvnet.libpam.UnixUser;
import org.ojai.Document;
import org.ojai.store.exceptions.AuthenticationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PamAuthenticator extends BaseAuthenticator {
  private static final Logger log = LoggerFactory.getLogger(PamAuthenticator.class);

  public static final String SCHEME = "basic";
  private static final String PAM_DIR = "/etc/pam.d/";

  /**
   * Empty until init; afterwards an immutable list, which may itself be empty.
   */
  private List<String> pamFiles = new ArrayList<>();

  @Override
  public void init(Document config) throws AuthenticationException {
    ImmutableList.Builder<String> listBuilder = new ImmutableList.Builder<String>();
    String serviceFile = Configs.getString(config, Configs.MAPR_DAG_PAM_SERVICE, null);
    String configFilesStr = Configs.getString(config, Configs.MAPR_DAG_AUTH_PAM_CONFIG_FILES, null);
    if (serviceFile == null && configFilesStr == null) {
      throw new AuthenticationException("No PAM Service has been configured!");
    }

    // A configured service takes precedence; the file list is read only when no service is set.
    if (serviceFile == null) {
      // Entries are not trimmed, so 'a, b' looks for ' b'; with 'a,b' where only b is readable,
      // pamFiles becomes [b].
      String[] configFiles = configFilesStr.split(",");
      for (String configFile : configFiles) {
        if (checkFile(configFile, false)) {
          listBuilder.add(configFile);
        }
      }
    } else if (checkFile(serviceFile, true)) {
      listBuilder.add(serviceFile);
    }

    pamFiles = listBuilder.build();
    log.info("PAM authentication configured with {}", pamFiles);
  }

  @Override
  public Authentication authenticate(Authentication authentication) throws AuthenticationException {
    String[] tokens = parseBasicAuthToken(authentication);
    String userName = tokens[0];
    String password = tokens[1];
    for (String file : pamFiles) {
      PAM pam = null;
      try {
        pam = new PAM(file);
        UnixUser unixUser = pam.authenticate(userName, password);
        // Uses the name PAM reports rather than the one the client sent.
        return createAuthentication(unixUser.getUserName());
      } catch (PAMException ignored) {
        // ignore and iterate in the loop
      } finally {
        if (pam != null) {
          pam.dispose();
        }
      }
    }

    // Reached when every configuration rejected the user, or when none was kept.
    throw new AuthenticationException("PAM auth failed for user " + userName);
  }

  private boolean checkFile(String pamConfigFileName, boolean fail) {
    String pamConfigFile = PAM_DIR + pamConfigFileName;
    boolean readable = false;
    // Paths are resolved under PAM_DIR; fail selects between throwing and returning false for an
    // unreadable file.
    if (!(readable = new File(pamConfigFile).canRead()) && fail) {
      throw new AuthenticationException("PAM config file '" + pamConfigFile + "' not found or isn't readable!");
    }
    return readable;
  }

  @Override
  public String getScheme() {
    return SCHEME;
  }
}

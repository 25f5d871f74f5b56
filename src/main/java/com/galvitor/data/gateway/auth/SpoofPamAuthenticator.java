/*
 * Checks basic-auth credentials against user and password lists from configuration instead of PAM,
 * registered under PAM's basic scheme; a match returns an authentication with a minted JWT.
 */
package com.galvitor.data.gateway.auth;

import com.galvitor.data.gateway.Configs;

import org.ojai.Document;
import org.ojai.store.exceptions.AuthenticationException;

public final class SpoofPamAuthenticator extends BaseAuthenticator {
  private String[] users;
  private String[] passwords;

  @Override
  public void init(Document config) throws AuthenticationException {
    // Users and passwords pair by position: the i-th user matches only the i-th password. There
    // are no built-in users: both lists must be configured.
    String userList = Configs.getString(config, Configs.MAPR_DAG_AUTH_SPOOF_USER, null);
    String passwordList = Configs.getString(config, Configs.MAPR_DAG_AUTH_SPOOF_PASSWORD, null);
    if (userList == null || passwordList == null) {
      throw new AuthenticationException("auth.spoof.user and auth.spoof.password must be configured");
    }
    // Split without trimming, so 'a, b' configures a user named ' b'.
    users = userList.split(",");
    passwords = passwordList.split(",");
  }

  @Override
  public Authentication authenticate(Authentication authentication) throws AuthenticationException {
    String[] tokens = parseBasicAuthToken(authentication);
    String authUserName = tokens[0];
    String authPassword = tokens[1];
    // A linear scan; with a user listed twice, the first entry whose password matches wins.
    for (int i = 0; i < users.length; i++) {
      if (users[i].equals(authUserName) && passwords[i].equals(authPassword)) {
        return createAuthentication(users[i]);
      }
    }

    throw new AuthenticationException("PAM auth failed for user '" + authUserName + "'");
  }

  @Override
  public String getScheme() {
    // Reusing the PAM scheme lets getAuthenticator serve this class for basic requests.
    return PamAuthenticator.SCHEME;
  }
}

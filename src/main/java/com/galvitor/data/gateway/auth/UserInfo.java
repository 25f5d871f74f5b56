/*
 * Immutable authentication result built through a fluent builder. Callers set only the fields they
 * know, such as just the token for an incoming header, or the user name, token and authenticated
 * flag after a login.
 */
package com.galvitor.data.gateway.auth;

public class UserInfo implements Authentication {
  private final String userName;
  private final boolean authenticated;
  private final Object credentials;
  private final String token;

  private UserInfo(String userName, boolean authenticated, Object credentials, String token) {
    this.userName = userName;
    this.authenticated = authenticated;
    this.credentials = credentials;
    this.token = token;
  }

  @Override
  public String getName() {
    return userName;
  }

  /**
   * The builder's constructor is package-private, so code outside this package must start here.
   */
  public static Builder builder() {
    return new Builder();
  }

  @Override
  public boolean isAuthenticated() {
    return authenticated;
  }

  @Override
  public Object getCredentials() {
    return credentials;
  }

  @Override
  public String getToken() {
    return token;
  }


  public static class Builder {
    private String userName;
    /**
     * Unset fields stay at Java defaults: null, or false for authenticated, so a built UserInfo is
     * unauthenticated unless the flag is set.
     */
    private boolean authenticated;
    private Object credentials;
    private String token;

    Builder() {
    }

    public Builder userName(String userName) {
      this.userName = userName;
      return this;
    }

    public Builder authenticated(boolean authenticated) {
      this.authenticated = authenticated;
      return this;
    }

    public Builder credentials(Object credentials) {
      this.credentials = credentials;
      return this;
    }

    public Builder token(String token) {
      this.token = token;
      return this;
    }

    public UserInfo build() {
      // Each build yields a new UserInfo from the builder's current values; the builder may be
      // reused.
      return new UserInfo(this.userName, this.authenticated, this.credentials, this.token);
    }

    @Override
    public String toString() {
      return "UserInfo.Builder(userName=" + this.userName
          + ", authenticated=" + this.authenticated
          + ", credentials=" + this.credentials
          + ", token=" + this.token
          + ")";
    }
  }
}

/*
 * Holds the gRPC Context key under which the server interceptor stores the caller's
 * authentication.
 */
package com.galvitor.data.gateway.auth;

import io.grpc.Context;

public class Constant {
  public static final Context.Key<Authentication> AUTH_CTX_KEY = Context.key("authentication");
}

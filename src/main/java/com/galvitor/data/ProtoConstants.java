package com.galvitor.data;

import io.grpc.Metadata;

/**
 * gRPC metadata keys shared by the service and its clients.
 */
@SuppressWarnings("checkstyle:HideUtilityClassConstructor")
public final class ProtoConstants {
  /**
   * Request header carrying "&lt;scheme&gt; &lt;token&gt;", e.g. "basic dXNlcjpwYXNz" or "bearer &lt;jwt&gt;".
   */
  public static final Metadata.Key<String> REQ_HEADER_AUTH =
      Metadata.Key.of("authorization", Metadata.ASCII_STRING_MARSHALLER);

  /**
   * Response header carrying the JWT issued after a basic login.
   */
  public static final Metadata.Key<String> RSP_HEADER_JWT_TOKEN =
      Metadata.Key.of("jwt-token", Metadata.ASCII_STRING_MARSHALLER);
}

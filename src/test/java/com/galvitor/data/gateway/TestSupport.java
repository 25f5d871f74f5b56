package com.galvitor.data.gateway;

import com.galvitor.data.ProtoConstants;
import com.galvitor.data.db.proto.MapRDbServerGrpc;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.Metadata;
import io.grpc.stub.MetadataUtils;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReference;

import org.ojai.Document;
import org.ojai.json.Json;

/**
 * Starts the service through its own constructor and start() and opens plain channels to it.
 */
public final class TestSupport {
  public static final String JWT_SECRET = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

  private TestSupport() {
  }

  public static int freePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  /** A config document with a free port; callers add their settings with set(). */
  public static Document config() throws IOException {
    return Json.newDocument().set(Configs.MAPR_DAG_GRPC_PORT_OPTION, freePort());
  }

  public static MapRDataGrpcService start(Document config) throws Exception {
    MapRDataGrpcService service = new MapRDataGrpcService(config);
    service.start();
    return service;
  }

  public static ManagedChannel channel(Document config) {
    return ManagedChannelBuilder.forAddress("localhost", config.getInt(Configs.MAPR_DAG_GRPC_PORT_OPTION))
        .usePlaintext().build();
  }

  public static MapRDbServerGrpc.MapRDbServerBlockingStub stub(ManagedChannel channel) {
    return MapRDbServerGrpc.newBlockingStub(channel);
  }

  public static String basic(String user, String password) {
    return "basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
  }

  /** A stub that sends the auth header (when not null) and keeps the response headers in the given reference. */
  public static MapRDbServerGrpc.MapRDbServerBlockingStub stub(ManagedChannel channel, String authHeader,
                                                       AtomicReference<Metadata> responseHeaders) {
    Metadata headers = new Metadata();
    if (authHeader != null) {
      headers.put(ProtoConstants.REQ_HEADER_AUTH, authHeader);
    }
    return stub(channel).withInterceptors(MetadataUtils.newAttachHeadersInterceptor(headers),
        MetadataUtils.newCaptureMetadataInterceptor(responseHeaders, new AtomicReference<>()));
  }
}

/*
 * Checks basic login through PAM, which needs the host's PAM service file and test account. Naming
 * a PAM service that does not exist makes the start fail with AuthenticationException. With the
 * right service, a correct password gets a JWT in the response headers, and a wrong one closes the
 * call with UNAUTHENTICATED.
 */
package com.galvitor.data.gateway.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.galvitor.data.ProtoConstants;
import com.galvitor.data.db.proto.PingRequest;
import com.galvitor.data.gateway.Configs;
import com.galvitor.data.gateway.MapRDataGrpcService;
import com.galvitor.data.gateway.TestSupport;

import io.grpc.ManagedChannel;
import io.grpc.Metadata;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.ojai.Document;
import org.ojai.store.exceptions.AuthenticationException;

/**
 * Basic login through PAM against the service file and user that .ci/run sets up on this machine.
 */
class PamLoginTest {
  static final String PAM_SERVICE = "mapr-data-service-test";
  static final String USER = "gwtest";
  static final String PASSWORD = "Gw-test-pass1";

  @Test
  void pamLoginIssuesTokenAndRejectsWrongPassword() throws Exception {
    // A token secret is set, so the failure can only come from the PAM service name.
    Document absent = TestSupport.config().set(Configs.MAPR_DAG_PAM_SERVICE, "absent-service")
        .set(Configs.MAPR_DAG_AUTH_TOKEN_SECRET, TestSupport.JWT_SECRET);
    assertThrows(AuthenticationException.class, () -> TestSupport.start(absent));

    Document config = TestSupport.config()
        .set(Configs.MAPR_DAG_PAM_SERVICE, PAM_SERVICE)
        .set(Configs.MAPR_DAG_AUTH_TOKEN_SECRET, TestSupport.JWT_SECRET);
    MapRDataGrpcService service = TestSupport.start(config);
    ManagedChannel channel = TestSupport.channel(config);
    try {
      AtomicReference<Metadata> headers = new AtomicReference<>();
      // The ping runs with a basic header; the capture interceptor stores the response headers in
      // headers, where the jwt-token header is then looked up.
      TestSupport.stub(channel, TestSupport.basic(USER, PASSWORD), headers).ping(PingRequest.getDefaultInstance());
      assertNotNull(headers.get().get(ProtoConstants.RSP_HEADER_JWT_TOKEN));

      // One extra character in the password is enough for PAM to refuse it, and the service
      // reports that as a gRPC status rather than an RpcError.
      StatusRuntimeException e = assertThrows(StatusRuntimeException.class, () -> TestSupport
          .stub(channel, TestSupport.basic(USER, PASSWORD + "x"), headers).ping(PingRequest.getDefaultInstance()));
      assertEquals(Status.Code.UNAUTHENTICATED, e.getStatus().getCode());
    } finally {
      channel.shutdownNow();
      service.stop();
    }
  }
}

/*
 * Shares one service, started in BeforeAll, between both tests; it uses the configured-users
 * authenticator and a fixed token secret. The first test logs in with a basic header, takes the
 * JWT from the response, and makes data calls with it as a bearer token. The second test checks
 * that expired, wrongly signed, malformed, missing or unknown-scheme headers all close the call
 * with UNAUTHENTICATED.
 */
package com.galvitor.data.gateway.auth;

import static com.galvitor.data.db.proto.ErrorCode.NO_ERROR;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.galvitor.data.ProtoConstants;
import com.galvitor.data.db.proto.CreateTableRequest;
import com.galvitor.data.db.proto.InsertOrReplaceRequest;
import com.galvitor.data.db.proto.MapRDbServerGrpc.MapRDbServerBlockingStub;
import com.galvitor.data.db.proto.PayloadEncoding;
import com.galvitor.data.db.proto.PingRequest;
import com.galvitor.data.gateway.Configs;
import com.galvitor.data.gateway.MapRDataGrpcService;
import com.galvitor.data.gateway.TestSupport;

import io.grpc.ManagedChannel;
import io.grpc.Metadata;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.ojai.Document;
import org.ojai.store.exceptions.AuthenticationException;

/**
 * Basic login against configured users, bearer login with the JWT it returns, and impersonated data calls.
 */
class SpoofLoginTest {
  /**
   * Static, because BeforeAll and AfterAll are static; both tests use this one service and
   * channel.
   */
  private static MapRDataGrpcService service;
  private static ManagedChannel channel;

  @BeforeAll
  static void start() throws Exception {
    // There are no built-in users: without the user and password lists the start fails.
    Document noUsers = TestSupport.config().set(Configs.MAPR_DAG_AUTH_SPOOF_AUTHENTICATOR, true)
        .set(Configs.MAPR_DAG_AUTH_TOKEN_SECRET, TestSupport.JWT_SECRET);
    assertThrows(AuthenticationException.class, () -> TestSupport.start(noUsers));

    // Comma-separated lists of users and passwords; the nth user goes with the nth password.
    Document config = TestSupport.config()
        .set(Configs.MAPR_DAG_AUTH_SPOOF_AUTHENTICATOR, true)
        .set(Configs.MAPR_DAG_AUTH_SPOOF_USER, "alice,bob")
        .set(Configs.MAPR_DAG_AUTH_SPOOF_PASSWORD, "alice-pw,bob-pw")
        .set(Configs.MAPR_DAG_AUTH_TOKEN_SECRET, TestSupport.JWT_SECRET);
    service = TestSupport.start(config);
    channel = TestSupport.channel(config);
  }

  @AfterAll
  static void stop() {
    channel.shutdownNow();
    service.stop();
  }

  @Test
  void basicLoginIssuesTokenThatBearerLoginUsesForImpersonatedDataCalls() {
    AtomicReference<Metadata> headers = new AtomicReference<>();
    // A basic login on ping is enough to receive the token in the jwt-token response header.
    TestSupport.stub(channel, TestSupport.basic("bob", "bob-pw"), headers).ping(PingRequest.getDefaultInstance());
    String token = headers.get().get(ProtoConstants.RSP_HEADER_JWT_TOKEN);
    assertNotNull(token);

    // Stores and admin handles are opened as a proxy user for bob.
    MapRDbServerBlockingStub bearer = TestSupport.stub(channel, "bearer " + token, new AtomicReference<>());
    // Table admin and a write with only the bearer token; NO_ERROR shows the token carries the
    // user through to the data calls.
    assertEquals(NO_ERROR, bearer.createTable(CreateTableRequest.newBuilder().setTablePath("/auth/bob").build())
        .getError().getErrCode());
    assertEquals(NO_ERROR, bearer.insertOrReplace(InsertOrReplaceRequest.newBuilder().setTablePath("/auth/bob")
        .setPayloadEncoding(PayloadEncoding.JSON_ENCODING).setJsonDocument("{\"_id\": \"1\"}").build())
        .getError().getErrCode());
    // Users and passwords pair by position.
    unauthenticated(TestSupport.basic("bob", "alice-pw"));
  }

  @Test
  void badTokensAndHeadersCloseTheCallUnauthenticated() {
    // Signed with the service's secret and HS512 but expired a minute ago. The status description
    // STATUS_TOKEN_EXPIRED tells expiry apart from the other failures.
    String expired = Jwts.builder().setSubject("alice").setExpiration(new Date(System.currentTimeMillis() - 60_000))
        .signWith(Keys.hmacShaKeyFor(TestSupport.JWT_SECRET.getBytes(StandardCharsets.UTF_8)), SignatureAlgorithm.HS512)
        .compact();
    assertEquals("STATUS_TOKEN_EXPIRED", unauthenticated("bearer " + expired).getDescription());
    // Signed with the upper-cased secret instead of the service's own, so the signature does not
    // verify.
    String foreign = Jwts.builder().setSubject("alice")
        .signWith(Keys.hmacShaKeyFor(TestSupport.JWT_SECRET.toUpperCase().getBytes(StandardCharsets.UTF_8)),
            SignatureAlgorithm.HS512)
        .compact();
    unauthenticated("bearer " + foreign);
    // A text that is not a JWT, no header at all, a scheme with no credentials, and an unknown
    // scheme: each is refused.
    unauthenticated("bearer not.a.jwt");
    unauthenticated(null);
    unauthenticated("basic");
    unauthenticated("digest abc");
  }

  /**
   * Asserts UNAUTHENTICATED and returns the status, so a caller can check its description as well.
   */
  static Status unauthenticated(String authHeader) {
    StatusRuntimeException e = assertThrows(StatusRuntimeException.class,
        () -> TestSupport.stub(channel, authHeader, new AtomicReference<>()).ping(PingRequest.getDefaultInstance()));
    assertEquals(Status.Code.UNAUTHENTICATED, e.getStatus().getCode());
    return e.getStatus();
  }
}

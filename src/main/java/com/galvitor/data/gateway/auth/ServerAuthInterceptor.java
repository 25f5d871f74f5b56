/*
 * Guards every gRPC call when auth is required: reads the auth header and verifies it through the
 * scheme's authenticator. The rest of the call then runs with the result in the gRPC Context under
 * AUTH_CTX_KEY. If the authenticator issued a token, as after basic login, the call is wrapped so
 * the response headers carry it back. Failures close the call as UNAUTHENTICATED and no handler
 * runs; when auth is not required, calls pass through with no authentication in the context.
 */
package com.galvitor.data.gateway.auth;

import com.galvitor.data.ProtoConstants;
import com.galvitor.data.gateway.Configs;

import io.grpc.Context;
import io.grpc.Contexts;
import io.grpc.ForwardingServerCall;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.Status;

import org.ojai.Document;
import org.ojai.store.exceptions.AuthenticationException;
import org.ojai.store.exceptions.ExpiredTokenException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerAuthInterceptor implements ServerInterceptor {
  private static final Logger log = LoggerFactory.getLogger(ServerAuthInterceptor.class);

  /**
   * No-op listener returned after a rejected call, so incoming messages are dropped.
   */
  private static final ServerCall.Listener NULL_LISTENER = new ServerCall.Listener() {
  };
  private final boolean authRequired;

  public ServerAuthInterceptor(Document config) {
    // Authentication is required unless configuration turns it off.
    authRequired = Configs.getBoolean(config, Configs.MAPR_DAG_AUTH_REQUIRED, true);
  }

  @Override
  public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(ServerCall<ReqT, RespT> call, Metadata headers, ServerCallHandler<ReqT, RespT> nextHandler) {
    if (authRequired) {
      try {
        Authentication auth = this.authenticateCall(call, headers, nextHandler);
        Context ctxWithAuth = Context.current().withValue(Constant.AUTH_CTX_KEY, auth);

        ServerCall svrCall = call;
        // if authenticator inserted the token in the authentication object (such as after basic authentication)
        if (auth.getToken() != null) {
          // then create a server call wrapper to copy this token in the headers of the response
          svrCall = new ForwardingServerCall.SimpleForwardingServerCall<ReqT, RespT>(call) {
            @Override
            public void sendHeaders(Metadata responseHeaders) {
              // The token captured from the authentication lets a basic client switch to the
              // bearer scheme on later calls.
              responseHeaders.put(ProtoConstants.RSP_HEADER_JWT_TOKEN, auth.getToken());
              super.sendHeaders(responseHeaders);
            }
          };
        }
        return Contexts.interceptCall(ctxWithAuth, svrCall, headers, nextHandler);
      } catch (ExpiredTokenException e) {
        // Handled before the general case so an expired token gets the fixed description
        // STATUS_TOKEN_EXPIRED.
        log.debug(e.getMessage());
        // The request headers are passed as the closing trailers.
        call.close(Status.UNAUTHENTICATED.withDescription("STATUS_TOKEN_EXPIRED"), headers);
        return NULL_LISTENER;
      } catch (AuthenticationException e) {
        log.error("Authentication failed! " + e.getMessage());
        log.debug(e.getMessage(), e);
        call.close(Status.UNAUTHENTICATED.withDescription(e.getMessage()), headers);
        return NULL_LISTENER;
      }
    } else {
      return nextHandler.startCall(call, headers);
    }
  }

  /**
   * Splits the header, after trimming, at the first whitespace run: 'bearer abc.def' gives scheme
   * 'bearer' and token 'abc.def'; a header of only 'basic' is rejected as missing its token.
   */
  private <ReqT, RespT> Authentication authenticateCall(ServerCall<ReqT, RespT> serverCall, Metadata metadata, ServerCallHandler<ReqT, RespT> serverCallHandler) throws AuthenticationException {
    String authHeader = metadata.get(ProtoConstants.REQ_HEADER_AUTH);
    if (authHeader == null) {
      throw new AuthenticationException("No authentication was provided by the client");
    }

    // The only delimiter in the header is the space between the scheme and the auth token.
    // Find this and parse the value into the auth scheme and token.
    String[] authSchemeAndToken = authHeader.trim().split("\\s+", 2);
    if (authSchemeAndToken.length == 1) {
      throw new AuthenticationException("Required authentication token missing for scheme: " + authSchemeAndToken[0]);
    }
    // An unknown scheme throws here and ends as UNAUTHENTICATED.
    Authenticator authenticator = Authenticators.getAuthenticator(authSchemeAndToken[0]);
    Authentication auth = UserInfo.builder()
        .token(authSchemeAndToken[1])
        .build();
    return authenticator.authenticate(auth);
  }

}

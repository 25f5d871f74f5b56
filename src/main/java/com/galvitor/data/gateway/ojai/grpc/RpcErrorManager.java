/*
 * Creates RpcError builders for the gRPC handlers, each call returning a new builder with an error
 * code and optional message. One static flag decides whether exception stack traces are attached.
 */
package com.galvitor.data.gateway.ojai.grpc;

import com.google.common.base.Strings;
import com.galvitor.data.db.proto.ErrorCode;
import com.galvitor.data.db.proto.RpcError;

import java.io.PrintWriter;
import java.io.StringWriter;

public class RpcErrorManager {
  /**
   * Static and shared by every caller; it starts true until a server instance sets it.
   */
  private static boolean includeStackTrace = true;

  static RpcError.Builder noError() {
    return RpcError.newBuilder().setErrCode(ErrorCode.NO_ERROR);
  }

  static RpcError.Builder newError(ErrorCode err) {
    return RpcError.newBuilder()
            .setErrCode(err);
  }

  static RpcError.Builder newError(ErrorCode err, String errMsg) {
    return RpcError.newBuilder().setErrCode(err)
            .setErrorMessage(errMsg);
  }

  static RpcError.Builder newError(ErrorCode err, Throwable t) {
    RpcError.Builder builder = RpcError.newBuilder()
            .setErrCode(err).setErrorMessage(Strings.nullToEmpty(t.getMessage()));

    if (includeStackTrace) {
      StringWriter writer = new StringWriter();
      // The full printed trace, including causes, is captured as text for the client.
      t.printStackTrace(new PrintWriter(writer));
      builder.setJavaStackTrace(writer.toString());
    }
    return builder;
  }

  static void setIncludeStackTrace(boolean includeStackTrace) {
    RpcErrorManager.includeStackTrace = includeStackTrace;
  }

}

package com.galvitor.data.gateway.ojai.grpc;

import com.galvitor.data.db.proto.RpcError;

/**
 * Anything written to the response before a failure stays in it, because the caller sends the same
 * builder with the error set.
 */
@FunctionalInterface
/**
 * Interface that allows to execute functions which takes a request as input and mutates a result,
 * also notifying an RpcError instance indicating the execution status.
 * Exclusively passed to MapRDbServerGrpcImpl#applyRpcFunction method.
 */
interface RpcOperation<I, O> {

  /**
   * Applies the given function to the given resource
   * @param request object which will be used for the data input
   * @param response object where the function will write its output data
   * @return an instance of RpcError indicating the execution status
   */
  RpcError.Builder apply(I request, O response);
}

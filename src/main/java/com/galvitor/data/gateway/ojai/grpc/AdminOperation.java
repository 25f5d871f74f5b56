package com.galvitor.data.gateway.ojai.grpc;

import com.galvitor.data.db.proto.RpcError;
import com.galvitor.db.Admin;

/**
 * The returned builder becomes the response error. Throwing instead lets applyRpcFunction map the
 * exception to an error code.
 */
@FunctionalInterface
/**
 * Interface that allows to execute functions responsible for mutating the underlying resources.
 * Exclusively passed to MapRDbServerGrpcImpl#applyAdminFunction method.
 */
interface AdminOperation {

  /**
   * Applies the given function to the given resource
   * @param admin the resource to which the function will be applied
   * @return an instance of RpcError indicating the execution status
   */
  RpcError.Builder apply(Admin admin);
}

package com.galvitor.data.gateway.ojai.grpc;

import com.galvitor.data.db.proto.RpcError;

import org.ojai.store.DocumentStore;

/**
 * The store is returned to the StoreManager once apply finishes or throws, so implementations must
 * not keep it.
 */
@FunctionalInterface
/**
 * Interface that allows to execute function responsible for mutating the underlying resources.
 * Exclusively passed to MapRDbServerGrpcImpl#applyStoreFunction method.
 */
interface TableOperation {

  /**
   * Applies the given function to the given resource
   * @param store the resource to which the function will be applied
   * @return an instance of RpcError indicating the execution status
   */
  RpcError.Builder apply(DocumentStore store);
}

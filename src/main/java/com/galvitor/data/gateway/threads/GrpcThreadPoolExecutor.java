/*
 * Runs gRPC service work on a pool of two core threads that grows to a configured maximum, idle
 * extras expiring after 60 seconds, and logs any exception a task lets escape.
 */
package com.galvitor.data.gateway.threads;

import com.galvitor.data.gateway.Configs;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.ojai.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GrpcThreadPoolExecutor extends ThreadPoolExecutor {
  private static final Logger log = LoggerFactory.getLogger(GrpcThreadPoolExecutor.class);
  private static final int CORE_POOL_SIZE = 2;
  private static final int KEEP_ALIVE_TIME_SEC = 60;

  public GrpcThreadPoolExecutor(Document config) {
    // A SynchronousQueue holds no tasks, so each submission needs an idle or new thread, and past
    // the maximum the default abort policy rejects it.
    super(CORE_POOL_SIZE,
          Configs.getInt(config, Configs.MAPR_DAG_MAX_THREAD_POOL_SIZE,
                         Integer.MAX_VALUE),
          KEEP_ALIVE_TIME_SEC, TimeUnit.SECONDS,
          new SynchronousQueue<Runnable>(),
          new NamedThreadFactory("MapR GRPC Service Executor -"));
  }

  @Override
  protected void afterExecute(Runnable r, Throwable t) {
    // t is non-null only when an exception escaped the task's run().
    if (t != null) {
      log.error("{}.run() leaked an exception.", r.getClass().getName(), t);
    }
    super.afterExecute(r, t);
  }
}

/*
 * Builds daemon worker threads named by a fixed prefix plus a per-factory counter.
 */
package com.galvitor.data.gateway.threads;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NamedThreadFactory implements ThreadFactory {
  private static final Logger log =
      LoggerFactory.getLogger(NamedThreadFactory.class);

  private final String namePrefix;
  private final AtomicInteger nextThreadId = new AtomicInteger();

  public NamedThreadFactory(final String prefix) {
    namePrefix = prefix;
  }

  @Override
  public Thread newThread(Runnable r) {
    Thread t = new Thread(r);
    // The counter starts at zero and increments first, so names run prefix1, prefix2 and stay
    // unique even under concurrent calls.
    String threadName = namePrefix + nextThreadId.incrementAndGet();
    t.setName(threadName);
    // Daemon threads do not keep the JVM running at exit.
    t.setDaemon(true);

    log.debug("Created new worker thread " + threadName);
    return t;
  }
}

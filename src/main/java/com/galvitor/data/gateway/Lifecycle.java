/*
 * Start, stop, wait-for-termination and running-state contract for a long-running service.
 */
package com.galvitor.data.gateway;

import java.io.IOException;

public interface Lifecycle {
    void start() throws IOException, Exception;

    void stop();

    void awaitTermination() throws InterruptedException;

    boolean isRunning();
}

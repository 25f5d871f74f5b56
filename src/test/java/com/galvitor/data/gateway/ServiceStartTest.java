/*
 * Starts the service in-process with authentication off, pings it over a plaintext channel, then
 * stops it and checks it no longer runs. A second test checks that the constructor rejects an
 * SSL-enabled value of "yes".
 */
package com.galvitor.data.gateway;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.galvitor.data.db.proto.PingRequest;

import io.grpc.ManagedChannel;

import org.junit.jupiter.api.Test;
import org.ojai.Document;

class ServiceStartTest {

  @Test
  void startsAnswersPingAndStops() throws Exception {
    Document config = TestSupport.config().set(Configs.MAPR_DAG_AUTH_REQUIRED, false);
    MapRDataGrpcService service = TestSupport.start(config);
    ManagedChannel channel = TestSupport.channel(config);
    try {
      // No auth header: with authentication off the call runs as the process user.
      assertNotNull(TestSupport.stub(channel).ping(PingRequest.getDefaultInstance()));
    } finally {
      // The channel is shut down before the service stops, and both happen even when the ping
      // fails, so the port is released for later tests.
      channel.shutdownNow();
      service.stop();
    }
    assertFalse(service.isRunning());
  }

  @Test
  void unknownSslOptionFailsTheService() throws Exception {
    Document config = TestSupport.config().set(Configs.MAPR_DAG_SSL_ENABLED, "yes");
    assertThrows(IllegalArgumentException.class, () -> new MapRDataGrpcService(config));
  }
}

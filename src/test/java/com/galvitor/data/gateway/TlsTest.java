/*
 * Runs the service's main in a child JVM with system properties, because SSL settings are read
 * once per process. Each test first makes a keystore with keytool, which also writes server.pem.
 * pingOverTls then waits in the child's merged output for "listening on", pings over TLS trusting
 * that certificate, and returns the log for checks.
 */
package com.galvitor.data.gateway;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvitor.data.db.proto.PingRequest;

import io.grpc.ManagedChannel;
import io.grpc.netty.shaded.io.grpc.netty.GrpcSslContexts;
import io.grpc.netty.shaded.io.grpc.netty.NettyChannelBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.util.security.Password;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * TLS: the service is started by its main in a process of its own, as users start it, since the SSL
 * settings are read once per process.
 */
class TlsTest {
  /**
   * One passphrase protects both the store and the key in keystore(), and the tests hand the same
   * value to the service.
   */
  private static final String PASSPHRASE = "keystore-pass";

  /**
   * A per-test JUnit directory that holds the keystore, server.pem and the conf tree.
   */
  @TempDir
  Path dir;

  @Test
  void jdkProviderWithJksKeystoreAndPlainPassphrase() throws Exception {
    // JKS keystore served through the JDK provider, with the passphrase given as plain text.
    File keystore = keystore("JKS", dir.resolve("server.jks"));
    pingOverTls(Map.of(), "-Dmapr-data-service.grpc.service.ssl.enabled=true",
        "-Dmapr-data-service.grpc.service.ssl.provider=jdk",
        "-Dmapr-data-service.grpc.service.ssl.keystore=" + keystore,
        "-Dmapr-data-service.grpc.service.ssl.keystore.passphrase=" + PASSPHRASE);
  }

  @Test
  void opensslProviderWithPkcs12KeystoreAndObfuscatedPassphrase() throws Exception {
    File keystore = keystore("PKCS12", dir.resolve("server.p12"));
    // PKCS12 keystore served through the OpenSSL provider, with the passphrase passed through
    // Jetty's Password helper instead of as plain text; the ping succeeding shows the service
    // reads that form too.
    pingOverTls(Map.of(), "-Dmapr-data-service.grpc.service.ssl.enabled=true",
        "-Dmapr-data-service.grpc.service.ssl.provider=openssl",
        "-Dmapr-data-service.grpc.service.ssl.keystore=" + keystore,
        "-Dmapr-data-service.grpc.service.ssl.keystore.passphrase=" + Password.obfuscate(PASSPHRASE));
  }

  @Test
  void missingKeystoreFailsTheStartWithItsPath() throws Exception {
    String missing = dir.resolve("absent.jks").toString();
    // The keystore path points at a file never created, so the child must stop on its own and
    // print that path.
    Process process = start(Map.of(), TestSupport.freePort(), "-Dmapr-data-service.grpc.service.ssl.enabled=true",
        "-Dmapr-data-service.grpc.service.ssl.provider=jdk",
        "-Dmapr-data-service.grpc.service.ssl.keystore=" + missing,
        "-Dmapr-data-service.grpc.service.ssl.keystore.passphrase=" + PASSPHRASE);
    // readAllBytes returns only once the child closes its output, that is, when it exits. The
    // 60-second wait then only confirms the exit.
    String output = new String(process.getInputStream().readAllBytes());
    assertTrue(process.waitFor(60, TimeUnit.SECONDS));
    assertTrue(output.contains("Unable to find the keystore file: " + missing), output);
  }

  @Test
  void securedClusterServesTlsFromTheClusterSettings() throws Exception {
    Path conf = Files.createDirectories(dir.resolve("conf"));
    // A cluster line marked secure=true. With no ssl settings passed, TLS has to come from these
    // files under MAPR_HOME/conf.
    Files.writeString(conf.resolve("mapr-clusters.conf"), "gw.cluster secure=true localhost:7222\n");
    // The keystore passphrase the service reads from the cluster's ssl-server.xml.
    Files.writeString(conf.resolve("ssl-server.xml"), "<configuration><property><name>ssl.server.keystore.password"
        + "</name><value>" + PASSPHRASE + "</value></property></configuration>\n");
    // Written under conf with the name the cluster settings use, so server.pem again holds this
    // certificate.
    keystore("PKCS12", conf.resolve("ssl_keystore.p12"));
    // The ticket's content does not matter; the test only checks that the log shows no error from
    // setting the ticket file.
    Path ticket = Files.writeString(dir.resolve("ticket"), "ticket");
    // Only environment variables, no ssl settings: the log must report the cluster as secured.
    String output = pingOverTls(Map.of("MAPR_HOME", dir.toString(), "MAPR_TICKETFILE_LOCATION", ticket.toString()));
    assertTrue(output.contains("secured: true"), output);
    assertFalse(output.contains("SetTicketAndKeyFile returned Errno"), output);
  }

  /** Starts the service with authentication off, pings it over TLS trusting the test certificate, returns its log. */
  private String pingOverTls(Map<String, String> env, String... settings) throws Exception {
    int port = TestSupport.freePort();
    Process process = start(env, port, settings);
    StringBuilder output = new StringBuilder();
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
      // Reads line by line until the log so far contains "listening on". A null line means the
      // child closed its output before listening, and the assertion then prints everything read.
      while (!output.toString().contains("listening on")) {
        String line = reader.readLine();
        assertNotNull(line, output.toString());
        output.append(line).append('\n');
      }
      // Trusts only server.pem, written by the last keystore() call. Its CN and SAN name
      // localhost, matching the address dialled.
      ManagedChannel channel = NettyChannelBuilder.forAddress("localhost", port)
          .sslContext(GrpcSslContexts.forClient().trustManager(dir.resolve("server.pem").toFile()).build()).build();
      try {
        assertNotNull(TestSupport.stub(channel).ping(PingRequest.getDefaultInstance()));
      } finally {
        channel.shutdownNow();
      }
    } finally {
      // Destroyed in finally, so a failed assertion never leaves the child holding the port.
      process.destroy();
    }
    return output.toString();
  }

  private static Process start(Map<String, String> env, int port, String... settings) throws Exception {
    // The same java binary and classpath as the test JVM. Port and auth.required=false are always
    // set, then the caller's settings follow.
    List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
        "-cp", System.getProperty("java.class.path"),
        "-Dmapr-data-service.grpc.service.port=" + port, "-Dmapr-data-service.grpc.service.auth.required=false"));
    command.addAll(List.of(settings));
    // The main class comes last, since java reads arguments after it as program arguments, not
    // options.
    command.add(MapRDataGrpcService.class.getName());
    // Merging stderr into stdout lets one reader see the whole log and keeps the child from
    // stalling on a full error pipe.
    ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
    // The given variables are added to the inherited environment, not put in its place.
    builder.environment().putAll(env);
    return builder.start();
  }

  /** A keystore with a certificate for localhost, whose PEM goes to server.pem for the client to trust. */
  private File keystore(String type, Path file) throws Exception {
    keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost",
        "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "2", "-storetype", type, "-keystore", file.toString(),
        "-storepass", PASSPHRASE, "-keypass", PASSPHRASE);
    // Exports the certificate in PEM form to server.pem, overwriting any earlier one, for the
    // client to trust.
    keytool("-exportcert", "-rfc", "-alias", "server", "-keystore", file.toString(), "-storepass", PASSPHRASE,
        "-file", dir.resolve("server.pem").toString());
    return file.toFile();
  }

  private static void keytool(String... args) throws Exception {
    List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool", "-noprompt"));
    command.addAll(List.of(args));
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    String output = new String(process.getInputStream().readAllBytes());
    // The output is drained before waitFor, and a non-zero exit fails the test showing keytool's
    // output.
    assertTrue(process.waitFor() == 0, output);
  }
}

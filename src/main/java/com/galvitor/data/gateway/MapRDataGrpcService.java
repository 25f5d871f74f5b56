/*
 * Runs a Netty gRPC server that exposes MapRDbServerGrpcImpl behind ServerAuthInterceptor,
 * configured from an OJAI Document read through Configs. The constructor fixes the port, SSL flag
 * and executor. start() then initialises SecurityProvider and, unless authentication is turned
 * off, Authenticators before building and binding the server. stop() only requests shutdown, and
 * awaitTermination() blocks until the server has ended. main() runs construct, start and await in
 * that order.
 */
package com.galvitor.data.gateway;

import com.google.common.base.Preconditions;
import com.galvitor.data.gateway.auth.Authenticators;
import com.galvitor.data.gateway.auth.ServerAuthInterceptor;
import com.galvitor.data.gateway.ojai.grpc.MapRDbServerGrpcImpl;
import com.galvitor.data.gateway.threads.GrpcThreadPoolExecutor;
import com.galvitor.db.impl.MapRDBImpl;

import io.grpc.Server;
import io.grpc.ServerInterceptors;
import io.grpc.ServerServiceDefinition;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;

import java.util.concurrent.ExecutorService;

import org.ojai.Document;
import org.ojai.util.Documents;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapRDataGrpcService implements Lifecycle {
    private static final Logger log = LoggerFactory.getLogger(MapRDataGrpcService.class);

    private final ExecutorService executorService;
    private final int port;
    private Server server;
    private boolean isRunning;
    private final Document config;
    private final boolean sslEnabled;

    public MapRDataGrpcService(String[] args) {
        this(parse(args));
    }

    public MapRDataGrpcService(Document config) {
        Preconditions.checkNotNull(config);
        this.config = config;
        this.executorService = new GrpcThreadPoolExecutor(config);
        // Uses port 5678 when neither the document nor the process-scoped grpc.service.port
        // property supplies one.
        this.port = Configs.getInt(config, Configs.MAPR_DAG_GRPC_PORT_OPTION, 5678);
        // Evaluated in the constructor, so an unrecognised SSL option fails construction with
        // IllegalArgumentException before start() is ever called.
        this.sslEnabled = SecurityProvider.isSslEnabled(config);
    }

    @Override
    public void start() throws Exception {
        // A second start() on a running instance is rejected. stop() clears the flag, so a later
        // start() builds a new server.
        Preconditions.checkState(!isRunning, "The service is already running!");

        //Initialize/update any security configuration necessary
        SecurityProvider.init(config);

        //Initialize authentication if required.
        if (Configs.getBoolean(config, Configs.MAPR_DAG_AUTH_REQUIRED, true)) {
            // Authentication is on by default. It is skipped only when the document holds false or
            // the system property is anything other than "true".
            Authenticators.init(config);
        } else {
            log.info("Authentication is disabled!!!");
        }

        //gRPC settings
        final int DEFAULT_MAX_MESSAGE_SIZE = 32 * 1024 * 1024;
        // The default is 32 * 1024 * 1024 = 33554432 bytes, and it caps inbound gRPC messages.
        // Only a value that differs from the default is logged.
        final int maxMessageSize = Configs.getInt(config, Configs.MAPR_DAG_MAX_MESSAGE_SIZE, DEFAULT_MAX_MESSAGE_SIZE);
        if (maxMessageSize != DEFAULT_MAX_MESSAGE_SIZE) {
            log.info("Maximum message size for gRPC service is configured as {}.", maxMessageSize);
        }

        // Intercepting the whole service definition routes every method of the service through
        // ServerAuthInterceptor before MapRDbServerGrpcImpl sees the call.
        final ServerServiceDefinition serviceDfn = ServerInterceptors.intercept(
                new MapRDbServerGrpcImpl(config),
                new ServerAuthInterceptor(config)
        );

        // Calls run on the GrpcThreadPoolExecutor built in the constructor instead of gRPC's
        // default executor.
        NettyServerBuilder serverBuilder = NettyServerBuilder.forPort(port)
                .maxMessageSize(maxMessageSize)
                .addService(serviceDfn)
                .executor(executorService);

        if (sslEnabled) {
            log.info("Configuring SSL/TLS options for MapR gRPC Service.");
            // The TLS context needs the keystore passphrase that SecurityProvider.init resolved
            // earlier in this method.
            serverBuilder.sslContext(SecurityProvider.getSslContext(config));
        } else {
            log.info("SSL/TLS is disabled, MapR gRPC Service will listen on plain socket.");
        }

        // build().start() binds the port. If binding fails it throws, so isRunning stays false.
        this.server = serverBuilder.build().start();
        log.info(ProjectInfo.getGitBuildInfo());
        log.info("MapR gRPC Service started, listening on {}.", port);

        isRunning = true;
    }

    @Override
    public void stop() {
        Preconditions.checkState(isRunning, "The service is not running!");
        // shutdown() refuses new calls and lets in-flight ones finish without waiting for them.
        // Callers block with awaitTermination().
        this.server.shutdown();
        isRunning = false;
    }

    @Override
    public boolean isRunning() {
        return isRunning;
    }

    @Override
    public void awaitTermination() throws InterruptedException {
        // start() must have run first, because server stays null until then.
        this.server.awaitTermination();
    }

    public static void main(String[] args) throws Exception {
        MapRDataGrpcService service = new MapRDataGrpcService(args);
        service.start();
        service.awaitTermination();
    }

    private static Document parse(String [] args) {
        //TODO Parse args from command-line...
        Document doc = MapRDBImpl.newDocument();

        //Get a read-only
        return Documents.readOnly(doc);
    }

}

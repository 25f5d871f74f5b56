/*
 * Prepares process-wide security state for the gRPC server. At class load it reads the default
 * cluster name and whether that cluster is secured. init() sets up the user ticket and resolves
 * the keystore passphrase. getSslContext() builds a Netty SslContext from a keystore. init() must
 * run before getSslContext(), because the key-manager helpers read the static keyStorePassphrase
 * it fills. isSslEnabled() maps the SSL option to a boolean, where "cluster" means following the
 * cluster's own security setting.
 */
package com.galvitor.data.gateway;

import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.security.JNISecurity;
import com.galvitor.security.Security;
import com.galvitor.web.security.SslConfig;
import com.galvitor.web.security.WebSecurityConfig;
import com.galvitor.web.security.WebSecurityManager;

import io.grpc.netty.shaded.io.grpc.netty.GrpcSslContexts;
import io.grpc.netty.shaded.io.netty.handler.ssl.SslContext;
import io.grpc.netty.shaded.io.netty.handler.ssl.SslContextBuilder;
import io.grpc.netty.shaded.io.netty.handler.ssl.SslProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;

import org.apache.commons.lang.StringUtils;
import org.ojai.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("checkstyle:HideUtilityClassConstructor")
public final class SecurityProvider {
    private static final Logger log = LoggerFactory.getLogger(SecurityProvider.class);

    private static final String SSL_OPTION_CLUSTER = "cluster";
    private static final String SSL_PROVIDER_JDK = "jdk";
    private static final String SSL_PROVIDER_OPENSSL = "openssl";
    private static final String KS_TYPE_PKCS12 = "pkcs12";
    private static final String ALGO_SUN_X509 = "SunX509";
    private static final String KS_TYPE_JKS = "jks";
    private static final String ALGO_PKIX = "PKIX";
    /**
     * Read from the environment once. On a secured cluster, a blank or unset value only produces a
     * warning in init().
     */
    private static final String MAPR_IMPERSONATION_ENABLED = System.getenv("MAPR_IMPERSONATION_ENABLED");
    private static final String OBFUSCATE_MAGIC = "OBF:";
    private static final String DEFAULT_CLUSTER_NAME;
    private static final String MAPR_CONF_DIR;
    /**
     * Only TLS 1.2 is offered. getSslContext restricts the built context to this array.
     */
    private static final String [] TLS_PROTOCOLS = {"TLSv1.2"};

    //This always happens at class-loading...
    private static final boolean IS_CLUSTER_SECURED;

    static {
        //Initialize these in a particular sequence...
        DEFAULT_CLUSTER_NAME = CLDBRpcCommonUtils.getInstance().getCurrentClusterName();
        // The security check asks about the named cluster, so the name has to be resolved first.
        // The conf directory is derived from the configured home directory and ends with a slash.
        IS_CLUSTER_SECURED = JNISecurity.IsSecurityEnabled(DEFAULT_CLUSTER_NAME);
        MAPR_CONF_DIR = WebSecurityConfig.CONFIG.getMaprHome() + "/conf/";

        log.info("Default cluster: {}, secured: {}", DEFAULT_CLUSTER_NAME, IS_CLUSTER_SECURED);
    }

    /**
     * Filled by init() and read by getKeyManagerFactory both to load the keystore and to unlock
     * its keys. It is shared by every caller in the process.
     */
    @SuppressWarnings("checkstyle:VisibilityModifier")
    static char [] keyStorePassphrase = null;

    /**
     * Declared volatile so that a completed init() is visible to other threads when they test this
     * flag.
     */
    private static volatile boolean initialized = false;

    private SecurityProvider() {
    }

    public static String getDefaultClusterName() {
        return DEFAULT_CLUSTER_NAME;
    }

    public static boolean isClusterSecured() {
        return IS_CLUSTER_SECURED;
    }

    /**
     * Runs its body once per process. If SSL is on and no passphrase is found it throws before
     * setting initialized, so a later call tries again.
     */
    public static void init(Document config) {

        if (!initialized) {
            if (IS_CLUSTER_SECURED) {
                //Initialize using the user ticket and key file, if present.
                File ticketFile = new File(JNISecurity.GetUserTicketAndKeyFileLocation());
                // Without a ticket file the ticket setup is skipped silently. A nonzero errno is
                // only logged, and init continues.
                if (ticketFile.exists()) {
                    int errno = Security.SetTicketAndKeyFile(ticketFile.toString());
                    if (errno == 0) {
                        // The cluster ticket is used as the server ticket only when errno is 0.
                        JNISecurity.UseClusterTicketAsServerTicketInternal();
                    } else {
                        log.error("SetTicketAndKeyFile returned Errno: " + errno);
                    }
                }
                if (StringUtils.isBlank(MAPR_IMPERSONATION_ENABLED)) {
                    log.warn("Environment variable MAPR_IMPERSONATION_ENABLED is not set. Impersonation will not be supported.");
                }
            }

            //Initialize SSL settings from the config or
            //from SslConfig.
            if (isSslEnabled(config)) {
                String passphrase = Configs.getString(config, Configs.MAPR_DAG_SSL_KEYSTORE_PASSPHRASE, null);
                if (passphrase != null) {
                    keyStorePassphrase = deobfuscate(passphrase).toCharArray();
                } else {
                    try (SslConfig sslConfig = WebSecurityManager.getSslConfig()) {
                        keyStorePassphrase = sslConfig.getServerKeystorePassword();
                        log.info("Using SslConfig from WebSecurityManager.");
                    }
                }

                //Fall back to the configured passphrase if none was set
                if (keyStorePassphrase == null && passphrase != null) {
                    keyStorePassphrase = deobfuscate(passphrase).toCharArray();
                }

                // Reaching this point means neither the configuration nor SslConfig produced a
                // passphrase.
                if (keyStorePassphrase == null) {
                    throw new RuntimeException("An SSL keystore passphrase is not configured!");
                }
            }

            initialized = true;
        }
    }

    /**
     * The unset default is "cluster". Matching uses the lower-cased text, and Boolean.valueOf also
     * ignores case. So TRUE returns true, Cluster returns isClusterSecured(), and yes throws
     * IllegalArgumentException.
     */
    public static boolean isSslEnabled(Document config) {
        final String sslConfig = Configs.getString(config, Configs.MAPR_DAG_SSL_ENABLED, SSL_OPTION_CLUSTER);
        switch (sslConfig.toLowerCase()) {
            case SSL_OPTION_CLUSTER : {
                return isClusterSecured();
            }
            case "true" : {
                return Boolean.valueOf(sslConfig);
            }
            case "false" : {
                return Boolean.valueOf(sslConfig);
            }
            default : {
                throw new IllegalArgumentException("Unrecognized value '" + sslConfig + "' for SSL option '" + Configs.MAPR_DAG_SSL_ENABLED + "'. Valid values are 'cluster|true|false'.");
            }
        }
    }

    /**
     * The provider name defaults to SslProvider.OPENSSL.name(), "OPENSSL", which lower-cases to
     * match openssl. jdk selects a JKS keystore with PKIX, and openssl selects a PKCS12 keystore
     * with SunX509. GrpcSslContexts.configure applies gRPC's required settings for the chosen
     * provider before the protocols are limited to TLS_PROTOCOLS.
     */
    public static SslContext getSslContext(Document config) throws Exception {
        SslProvider sslProvider = null;
        SslContextBuilder sslContextBuilder = null;

        final String sslProviderName = Configs.getString(config, Configs.MAPR_DAG_SSL_PROVIDER, SslProvider.OPENSSL.name());
        log.info("Creating SslContext with {} as the SSL Provider and TLS protocols {}", sslProviderName, TLS_PROTOCOLS);
        switch (sslProviderName.toLowerCase()) {
            case SSL_PROVIDER_JDK: {
                sslProvider = SslProvider.JDK;
                sslContextBuilder = SslContextBuilder
                        .forServer(getJKSKeyManagerFactory(config));
                break;
            }
            case SSL_PROVIDER_OPENSSL: {
                sslProvider = SslProvider.OPENSSL;
                sslContextBuilder = SslContextBuilder
                        .forServer(getPKCS12KeyManagerFactory(config));
                break;
            }
            default:
                throw new IllegalArgumentException("Unrecognized SSL provider '" + sslProviderName + "'. Valid values are 'jdk|openssl'.");
        }

        return GrpcSslContexts.configure(sslContextBuilder.sslProvider(sslProvider), sslProvider)
                .protocols(TLS_PROTOCOLS)
                .build();
    }

    private static KeyManagerFactory getPKCS12KeyManagerFactory(final Document config) throws Exception {
        return getKeyManagerFactory(config,
                "ssl_keystore.p12",
                KS_TYPE_PKCS12,
                ALGO_SUN_X509
        );
    }

    private static KeyManagerFactory getJKSKeyManagerFactory(final Document config) throws Exception {
        return getKeyManagerFactory(config,
                "ssl_keystore",
                KS_TYPE_JKS,
                ALGO_PKIX
        );
    }

    /**
     * Each argument is only a fallback. The keystore path, type and algorithm options in config
     * override the file under MAPR_CONF_DIR, the keystore type and the algorithm respectively.
     */
    private static KeyManagerFactory getKeyManagerFactory(final Document config,
                                                          final String defaultName,
                                                          final String defaultKeystoreType,
                                                          final String defaultAlgorithm) throws Exception {

        String defaultKeyStoreFile = MAPR_CONF_DIR + "/" + defaultName;
        String keystoreFilePath = Configs.getString(config, Configs.MAPR_DAG_SSL_KEYSTORE, defaultKeyStoreFile);
        File keystoreFile = new File(keystoreFilePath);

        // Checking existence first gives a FileNotFoundException that names the path, before any
        // KeyStore is created.
        if (!keystoreFile.exists()) {
            throw new FileNotFoundException("Unable to find the keystore file: " + keystoreFile);
        }

        String keystoreType = Configs.getString(config, Configs.MAPR_DAG_SSL_KEYSTORE_TYPE, defaultKeystoreType);
        String algorithm = Configs.getString(config, Configs.MAPR_DAG_SSL_KEYSTORE_ALGO, defaultAlgorithm);

        log.info("Initializing Java KeyManagerFactory with keystore '{}', type '{}', algorithm '{}'.", keystoreFile, keystoreType, algorithm);

        KeyStore ksKeys = KeyStore.getInstance(keystoreType);
        try (InputStream keystoreStream = new FileInputStream(keystoreFile)) {
            // The same passphrase opens the keystore and recovers its private keys, so the
            // keystore and its key entries must share one password.
            ksKeys.load(keystoreStream, keyStorePassphrase);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(algorithm);
        kmf.init(ksKeys, keyStorePassphrase);

        return kmf;
    }

    /**
     * Returns src unchanged unless it starts with OBF:. Otherwise it drops that four-character
     * prefix and reads the rest as groups of four base-36 digits. A group led by U skips the U and
     * keeps the code's high byte. Any other group combines the high and low bytes of its code. The
     * collected bytes are then decoded as UTF-8.
     */
    private static String deobfuscate(String src) {
        if (src.startsWith(OBFUSCATE_MAGIC)) {
            src = src.substring(4);
            byte[] bytes = new byte[src.length() / 2];
            int i = 0;
            int count = 0;
            for (; i < src.length(); i += 4) {
                if (src.charAt(i) == 'U') {
                    i++;
                    String x = src.substring(i, i + 4);
                    int code = Integer.parseInt(x, 36);
                    byte value = (byte) (code >> 8);
                    bytes[count++] = value;
                } else {
                    String x = src.substring(i, i + 4);
                    int code = Integer.parseInt(x, 36);
                    int hi = code / 256;
                    int lo = code % 256;
                    byte value = (byte) ((hi + lo - 254) / 2);
                    bytes[count++] = value;
                }
            }
            return new String(bytes, 0, count, StandardCharsets.UTF_8);
        } else {
            return src;
        }
    }

}

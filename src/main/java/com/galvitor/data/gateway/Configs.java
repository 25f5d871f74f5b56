/*
 * Resolves configuration values in a fixed order: a field of the given OJAI Document, then a JVM
 * system property named PROCESS_SCOPE plus the field path, then the caller's default. The four
 * getters share this order and differ only in how each source is converted to the result type.
 * Each logs, at trace level, the key it finally read. The string constants are the field paths
 * other classes pass in, so one name works both in a document and, prefixed, as a system property.
 */
package com.galvitor.data.gateway;

import com.galvitor.web.security.WebSecurityConfig;

import org.ojai.Document;
import org.ojai.Value;
import org.ojai.annotation.API;
import org.ojai.util.Values;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("checkstyle:HideUtilityClassConstructor")
public final class Configs {
    private static final Logger log = LoggerFactory.getLogger(Configs.class);

    //Our configs
    public static final String MAPR_DAG_AUTH_REQUIRED = "grpc.service.auth.required";
    public static final String MAPR_DAG_AUTH_SPOOF_AUTHENTICATOR = "auth.spoof.authenticator";
    public static final String MAPR_DAG_AUTH_SPOOF_USER = "auth.spoof.user";
    public static final String MAPR_DAG_AUTH_SPOOF_PASSWORD = "auth.spoof.password";
    /**
     * These two names are not literals: they come from WebSecurityConfig.CONFIG when Configs is
     * initialised, so they follow whatever suffixes that object reports.
     */
    public static final String MAPR_DAG_AUTH_TOKEN_SECRET = WebSecurityConfig.CONFIG.getAuthTokenPropSuffix();
    public static final String MAPR_DAG_AUTH_TOKEN_EXPIRATION = WebSecurityConfig.CONFIG.getAuthExprPropSuffix();
    public static final String MAPR_DAG_AUTH_PAM_CONFIG_FILES = "auth.pam.config.files";
    public static final String MAPR_DAG_PAM_SERVICE = "authentication.pam.service";
    public static final String MAPR_DAG_GRPC_PORT_OPTION = "grpc.service.port";
    public static final String MAPR_DAG_SSL_ENABLED = "grpc.service.ssl.enabled";
    public static final String MAPR_DAG_SSL_PROVIDER = "grpc.service.ssl.provider";
    public static final String MAPR_DAG_SSL_KEYSTORE = "grpc.service.ssl.keystore";
    public static final String MAPR_DAG_SSL_KEYSTORE_TYPE = "grpc.service.ssl.keystore.type";
    public static final String MAPR_DAG_SSL_KEYSTORE_ALGO = "grpc.service.ssl.keystore.algo";
    public static final String MAPR_DAG_SSL_KEYSTORE_PASSPHRASE = "grpc.service.ssl.keystore.passphrase";
    public static final String MAPR_DAG_STORE_CACHE_EXPIRATION_MS = "grpc.service.store.cache.expiration.millis";
    public static final String MAPR_DAG_RPC_INC_STK_TRC = "grpc.service.rpc.include-stack-trace";
    public static final String MAPR_DAG_OJAI_CONN_STR = "grpc.service.ojai.connection.string";
    public static final String MAPR_DAG_MAX_THREAD_POOL_SIZE = "grpc.service.executor.thread-pool-limit";
    public static final String MAPR_DAG_QUERY_RESULT_LIMIT = "grpc.service.ojai.query.result-limit";
    public static final String MAPR_DAG_MAX_MESSAGE_SIZE = "grpc.service.max-message-size";

    /**
     * Returns the document field converted with Values.asString when it exists. Otherwise it
     * returns the system property PROCESS_SCOPE + fieldPath, or defaultValue when that property is
     * unset. A present document field wins even over a set system property. For example, with a
     * process name gw and no grpc.service.ssl.provider field in the document,
     * -Dgw.grpc.service.ssl.provider=jdk yields jdk.
     */
    @SuppressWarnings("checkstyle:LocalFinalVariableName")
    public static String getString(@API.NonNullable Document doc, @API.NonNullable String fieldPath, @API.NonNullable String defaultValue) {
        String key = fieldPath;
        final String retVal;

        // A null Value means the field is absent, and only then is the process-scoped property
        // consulted.
        final Value docValue = doc.getValue(key);
        if (docValue != null) {
            retVal = Values.asString(docValue);
        } else {
            //Key in the process-specific scope
            key = PROCESS_SCOPE + fieldPath;
            retVal = System.getProperty(key, defaultValue); //Can return default value
        }

        // After the fallback, key holds the scoped name, so the log shows which source was
        // actually read.
        log.trace("Configuration property '{}', default '{}', value '{}'.", key, defaultValue, retVal);

        return retVal;
    }

    /**
     * Same lookup order as getString. A system property is parsed with Boolean.valueOf, so only a
     * case-insensitive "true" gives true. Any other text, such as yes or 1, gives false rather
     * than the default.
     */
    @SuppressWarnings("checkstyle:LocalFinalVariableName")
    public static boolean getBoolean(@API.NonNullable final Document document,
                                     @API.NonNullable final String fieldPath,
                                     final boolean defaultValue) {

        String key = fieldPath;
        final boolean retVal;

        final Value docValue = document.getValue(key);
        if (docValue != null) {
            retVal = Values.asBoolean(docValue);
        } else {
            //Key in the process-specific scope
            key = PROCESS_SCOPE + fieldPath;

            final String sysPropVal = System.getProperty(key);
            if (sysPropVal != null) {
                retVal = Boolean.valueOf(sysPropVal);
            } else {
                retVal = defaultValue;
            }
        }

        log.trace("Configuration property '{}', default '{}', value '{}'.", key, defaultValue, retVal);

        return retVal;
    }

    /**
     * Same lookup order as getString. The property is parsed with Integer.valueOf, which throws
     * NumberFormatException for text such as 5k or a number beyond the int range. The default is
     * used only when the property is absent, not when it is malformed.
     */
    @SuppressWarnings("checkstyle:LocalFinalVariableName")
    public static int getInt(@API.NonNullable final Document document,
                             @API.NonNullable final String fieldPath,
                             final int defaultValue) {

        String key = fieldPath;
        @SuppressWarnings("checkstyle:MagicNumber")
        final int retVal;

        final Value docValue = document.getValue(key);
        if (docValue != null) {
            retVal = Values.asInt(docValue);
        } else {
            //Key in the process-specific scope
            key = PROCESS_SCOPE + fieldPath;

            final String sysPropVal = System.getProperty(key);
            if (sysPropVal != null) {
                retVal = Integer.valueOf(sysPropVal);
            } else {
                retVal = defaultValue;
            }
        }

        log.trace("Configuration property '{}', default '{}', value '{}'.", key, defaultValue, retVal);

        return retVal;
    }

    /**
     * Same lookup as getInt, but parsed with Long.valueOf so values beyond the int range, such as
     * large millisecond durations, fit. Malformed text likewise throws NumberFormatException.
     */
    @SuppressWarnings("checkstyle:LocalFinalVariableName")
    public static long getLong(@API.NonNullable final Document document,
                               @API.NonNullable final String fieldPath,
                               final long defaultValue) {

        String key = fieldPath;
        @SuppressWarnings("checkstyle:MagicNumber")
        final long retVal;

        final Value docValue = document.getValue(key);
        if (docValue != null) {
            retVal = Values.asLong(docValue);
        } else {
            //Key in the process-specific scope
            key = PROCESS_SCOPE + fieldPath;

            final String sysPropVal = System.getProperty(key);
            if (sysPropVal != null) {
                retVal = Long.valueOf(sysPropVal);
            } else {
                retVal = defaultValue;
            }
        }

        log.trace("Configuration property '{}', default '{}', value '{}'.", key, defaultValue, retVal);

        return retVal;
    }

    /**
     * Computed once during class initialisation. For example, a process name gw gives "gw.", so
     * the fallback for grpc.service.port is the system property gw.grpc.service.port.
     */
    static final String PROCESS_SCOPE = WebSecurityConfig.CONFIG.getProcessName() + ".";
}

/*
 * Obtains one OJAI Driver from DriverManager during class initialisation and exposes it as a
 * shared constant.
 */
package com.galvitor.data.gateway;

import org.ojai.store.Driver;
import org.ojai.store.DriverManager;

@SuppressWarnings("checkstyle:HideUtilityClassConstructor")
public final class Constants {
    public static final Driver MAPR_OJAI_DRIVER;

    static {
        MAPR_OJAI_DRIVER = DriverManager.getDriver("ojai:mapr:@");
    }
}

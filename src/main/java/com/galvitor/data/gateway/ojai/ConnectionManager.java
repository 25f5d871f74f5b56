package com.galvitor.data.gateway.ojai;

import com.galvitor.data.gateway.Configs;

import org.ojai.Document;
import org.ojai.store.Connection;
import org.ojai.store.DriverManager;

/**
 * Opens the OJAI connection that the gateway uses for every table.
 */
@SuppressWarnings("checkstyle:HideUtilityClassConstructor")
public final class ConnectionManager {

  private ConnectionManager() {
  }

  /**
   * Returns a connection for the URL in {@code grpc.service.ojai.connection.string}, by default
   * {@code ojai:mapr:}.
   * @param config the service configuration
   * @return the OJAI connection
   */
  public static Connection getConnection(Document config) {
    return DriverManager.getConnection(Configs.getString(config, Configs.MAPR_DAG_OJAI_CONN_STR, "ojai:mapr:"));
  }
}

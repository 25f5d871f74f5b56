// Stand-in for the platform's OJAI driver: serves "ojai:mapr:" URLs from the in-memory tables
// that AdminImpl creates. DriverManager finds it through META-INF/services/org.ojai.store.Driver.
package com.galvitor.db.impl;

import java.util.Map;

import org.ojai.Document;
import org.ojai.DocumentBuilder;
import org.ojai.json.Json;
import org.ojai.store.Connection;
import org.ojai.store.DocumentMutation;
import org.ojai.store.Driver;
import org.ojai.store.DriverManager;
import org.ojai.store.Query;
import org.ojai.store.QueryCondition;
import org.ojai.store.ValueBuilder;

public class MemDriver implements Driver {

  static {
    // DriverManager's ServiceLoader only instantiates drivers; each one registers itself.
    DriverManager.registerDriver(new MemDriver());
  }

  @Override
  public String getName() {
    return "in-memory";
  }

  @Override
  public boolean accepts(String url) {
    return url.startsWith("ojai:mapr:");
  }

  /**
   * Returns a connection whose getStore opens a table of the in-memory database.
   */
  @Override
  public Connection connect(String url, Document options) {
    return ProxyHandler.proxy(Connection.class, new ProxyHandler() {
      @Override
      Object call(Object proxy, String name, Object[] args) {
        switch (name) {
          case "getStore":
            return MemStore.open((String) args[0]);
          case "getDriver":
            return MemDriver.this;
          case "close":
            return null;
          // Other Connection methods, such as newDocument or newCondition, throw here, though an
          // OJAI Connection provides them.
          default:
            throw unsupported(name);
        }
      }
    });
  }

  @Override
  public QueryCondition newCondition() {
    return MemCondition.create();
  }

  @Override
  public DocumentMutation newMutation() {
    return MemMutation.create();
  }

  @Override
  public Query newQuery() {
    return MemQuery.create();
  }

  @Override
  public Query newQuery(String json) {
    // OJAI drivers build a query from the JSON string here; this stub throws instead.
    throw new UnsupportedOperationException("newQuery(String)");
  }

  @Override
  public ValueBuilder getValueBuilder() {
    return Json.getValueBuilder();
  }

  @Override
  public Document newDocument() {
    return Json.newDocument();
  }

  @Override
  public Document newDocument(String json) {
    return Json.newDocument(json);
  }

  @Override
  public Document newDocument(Map<String, Object> map) {
    return Json.newDocument(map);
  }

  @Override
  public Document newDocument(Object bean) {
    return Json.newDocument(bean);
  }

  @Override
  public DocumentBuilder newDocumentBuilder() {
    return Json.newDocumentBuilder();
  }
}

// Stand-in for the platform's tables: the one in-memory set of tables per process, shared by
// AdminImpl and the OJAI driver. Each table keeps copies of its documents by _id, in _id order.
package com.galvitor.db.impl;

import com.galvitor.db.Table;

import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.ojai.Document;
import org.ojai.DocumentBuilder;
import org.ojai.Value;
import org.ojai.json.Json;
import org.ojai.store.exceptions.StoreNotFoundException;
import org.ojai.util.Documents;

final class MemTable implements Table {

  static final ConcurrentMap<String, MemTable> TABLES = new ConcurrentHashMap<>();

  /**
   * Guarded by the table itself. Ids compare by value, so an int 5 and a double 5.0 are one id.
   */
  final TreeMap<Value, Document> docs = new TreeMap<>(MemCondition::order);

  /**
   * Looks the table up by path; a missing (or deleted) table fails with StoreNotFoundException.
   */
  static MemTable get(String path) {
    MemTable table = TABLES.get(path);
    if (table == null) {
      throw new StoreNotFoundException(path);
    }
    return table;
  }

  /**
   * Returns a deep copy, so that callers' documents and stored ones never share state.
   */
  static Document copy(Document doc) {
    DocumentBuilder builder = Json.newDocumentBuilder();
    Documents.writeReaderToBuilder(doc.asReader(), builder);
    return builder.getDocument();
  }
}

// Stand-in for the platform's DocumentStore: reads and writes one in-memory table (MemTable),
// looked up by path on every call, so a handle fails once its table is deleted and works again
// when a table of that path is created.
package com.galvitor.db.impl;

import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.ojai.Document;
import org.ojai.Value;
import org.ojai.base.QueryResultBase;
import org.ojai.json.Json;
import org.ojai.store.DocumentStore;
import org.ojai.store.QueryCondition;
import org.ojai.store.QueryResult;
import org.ojai.store.exceptions.DocumentExistsException;
import org.ojai.store.exceptions.DocumentNotFoundException;

/**
 * Serves DocumentStore calls through a proxy against the documents of one MemTable, locking that
 * table for every call except close. Store members not handled here throw
 * UnsupportedOperationException rather than working as on a full DocumentStore.
 */
final class MemStore extends ProxyHandler {

  private final String path;

  private MemStore(String path) {
    this.path = path;
  }

  static DocumentStore open(String path) {
    MemTable.get(path);
    return proxy(DocumentStore.class, new MemStore(path));
  }

  @Override
  Object call(Object proxy, String name, Object[] args) {
    // close releases nothing here and leaves the handle usable.
    if (name.equals("close")) {
      return null;
    }
    MemTable table = MemTable.get(path);
    synchronized (table) {
      return call(table.docs, name, args);
    }
  }

  private Object call(TreeMap<Value, Document> docs, String name, Object[] args) {
    switch (name) {
      case "insert":
      case "insertOrReplace":
      case "replace":
        Document doc = (Document) args[0];
        boolean exists = docs.containsKey(doc.getId());
        if (exists && name.equals("insert")) {
          throw new DocumentExistsException("Document already exists: " + doc.getId());
        }
        if (!exists && name.equals("replace")) {
          throw new DocumentNotFoundException("Document not found: " + doc.getId());
        }
        put(docs, doc);
        return null;
      case "checkAndReplace":
        if (!matches(docs, args)) {
          return false;
        }
        put(docs, MemTable.copy((Document) args[2]).setId((Value) args[0]));
        return true;
      case "findById":
        Document found = docs.get(args[0]);
        boolean hasCondition = args.length > 1 && args[1] instanceof QueryCondition;
        Object fields = args[args.length - 1];
        return found == null || hasCondition && !matches(docs, args) ? null
            : project(found, fields instanceof String[] ? (String[]) fields : null);
      case "find":
        return find(docs, handler(args[0]));
      case "update":
        mutate(docs, (Value) args[0], args[1]);
        return null;
      case "checkAndMutate":
      case "checkAndUpdate":
        if (!matches(docs, args)) {
          return false;
        }
        mutate(docs, (Value) args[0], args[2]);
        return true;
      case "delete":
        docs.remove(args[0]);
        return null;
      case "checkAndDelete":
        return matches(docs, args) && docs.remove(args[0]) != null;
      default:
        throw unsupported(name);
    }
  }

  /**
   * Whether the document with id args[0] exists and meets the condition args[1].
   */
  private static boolean matches(TreeMap<Value, Document> docs, Object[] args) {
    Document doc = docs.get(args[0]);
    return doc != null && ((MemCondition) handler(args[1])).test(doc);
  }

  private static void put(TreeMap<Value, Document> docs, Document doc) {
    Document stored = MemTable.copy(doc);
    docs.put(stored.getId(), stored);
  }

  /**
   * Applies a mutation to a copy of the document (a new one holding just the id when missing), so
   * that a failing mutation changes nothing.
   */
  private static void mutate(TreeMap<Value, Document> docs, Value id, Object mutation) {
    Document old = docs.get(id);
    Document doc = old == null ? Json.newDocument().setId(id) : MemTable.copy(old);
    ((MemMutation) handler(mutation)).apply(doc);
    put(docs, doc);
  }

  /**
   * Returns a copy of the document, holding only _id and the given fields if any are given.
   */
  private static Document project(Document doc, String[] fields) {
    Document source = MemTable.copy(doc);
    if (fields == null || fields.length == 0) {
      return source;
    }
    Document result = Json.newDocument().setId(source.getId());
    for (String field : fields) {
      Value value = source.getValue(field);
      if (value != null) {
        result.set(field, value);
      }
    }
    return result;
  }

  private QueryResult find(TreeMap<Value, Document> docs, MemQuery query) {
    List<Document> results = docs.values().stream()
        .filter(doc -> query.where == null || query.where.test(doc))
        .sorted(query.comparator())
        .skip(query.offset)
        .limit(query.limit)
        .map(doc -> project(doc, query.select))
        .collect(Collectors.toList());
    // The query plan is a document assembled here from the query and the scan counts, not a plan
    // produced by the platform's query optimizer.
    Document plan = Json.newDocument()
        .set("table", path)
        .set("query", Json.newDocument(query.toString()))
        .set("scan", "full table scan in _id order, no index")
        .set("sort", query.orderBy.isEmpty() ? "none" : "in memory")
        .set("documentsScanned", docs.size())
        .set("documentsReturned", results.size());
    return new QueryResultBase() {
      @Override
      protected Iterator<Document> iteratorDerived() {
        return results.iterator();
      }

      @Override
      public Document getQueryPlan() {
        return plan;
      }
    };
  }
}

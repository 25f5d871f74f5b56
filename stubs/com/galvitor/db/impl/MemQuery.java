// Stand-in for the platform's Query: records OJAI's query builder calls (select, where, orderBy,
// offset, limit) for the in-memory store to run.
package com.galvitor.db.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.ojai.Document;
import org.ojai.store.Query;
import org.ojai.store.SortOrder;

/**
 * Records builder calls on a proxied OJAI Query for MemStore to apply. Here build() does nothing,
 * so the query can still be changed after it, unlike OJAI, where build makes the query read-only.
 * Query methods not handled here throw UnsupportedOperationException.
 */
final class MemQuery extends ProxyHandler {

  String[] select;
  MemCondition where;
  final Map<String, SortOrder> orderBy = new LinkedHashMap<>();
  long offset;
  long limit = Long.MAX_VALUE;

  static Query create() {
    return proxy(Query.class, new MemQuery());
  }

  @Override
  Object call(Object proxy, String name, Object[] args) {
    switch (name) {
      case "select":
        select = (String[]) args[0];
        break;
      case "where":
        where = handler(args[0]);
        break;
      case "orderBy":
        orderBy.put((String) args[0], (SortOrder) args[1]);
        break;
      case "offset":
        offset = (Long) args[0];
        break;
      case "limit":
        limit = (Long) args[0];
        break;
      case "build":
        break;
      case "asJsonString":
        return toString();
      default:
        throw unsupported(name);
    }
    return proxy;
  }

  /**
   * Orders documents by the orderBy fields, the first one first.
   */
  Comparator<Document> comparator() {
    Comparator<Document> result = (a, b) -> 0;
    for (Map.Entry<String, SortOrder> field : orderBy.entrySet()) {
      Comparator<Document> next = (a, b) ->
          MemCondition.order(a.getValue(field.getKey()), b.getValue(field.getKey()));
      result = result.thenComparing(field.getValue() == SortOrder.DESC ? next.reversed() : next);
    }
    return result;
  }

  @Override
  public String toString() {
    List<String> json = new ArrayList<>();
    if (select != null) {
      json.add("\"$select\":" + MemCondition.json(Arrays.asList(select)));
    }
    if (where != null && !where.empty) {
      json.add("\"$where\":" + where);
    }
    if (!orderBy.isEmpty()) {
      Map<String, String> order = new LinkedHashMap<>();
      orderBy.forEach((path, sortOrder) -> order.put(path, sortOrder.name().toLowerCase()));
      json.add("\"$orderby\":" + MemCondition.json(order));
    }
    if (offset > 0) {
      json.add("\"$offset\":" + offset);
    }
    if (limit != Long.MAX_VALUE) {
      json.add("\"$limit\":" + limit);
    }
    return json.stream().collect(Collectors.joining(",", "{", "}"));
  }
}

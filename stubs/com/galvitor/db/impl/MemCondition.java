// Stand-in for the platform's QueryCondition: a tree of $and/$or blocks and field tests, built
// through OJAI's builder calls and evaluated against documents by the in-memory store.
package com.galvitor.db.impl;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.ojai.Document;
import org.ojai.Value;
import org.ojai.json.impl.JsonValueBuilder;
import org.ojai.store.QueryCondition;
import org.ojai.util.Values;

final class MemCondition extends ProxyHandler {

  /**
   * A block ($and, $or: path null) or a test of one field ($eq ... $matches) against an operand.
   */
  private static final class Node {
    final String op;
    final String path;
    final Object operand;
    final List<Node> kids = new ArrayList<>();

    Node(String op, String path, Object operand) {
      this.op = op;
      this.path = path;
      this.operand = operand;
    }
  }

  /**
   * The implicit root block; blocks that and()/or() open nest inside it.
   */
  private final Node root = new Node("$and", null, null);
  private final Deque<Node> open = new ArrayDeque<>();
  boolean empty = true;

  private MemCondition() {
    open.push(root);
  }

  static QueryCondition create() {
    return proxy(QueryCondition.class, new MemCondition());
  }

  @Override
  Object call(Object proxy, String name, Object[] args) {
    switch (name) {
      case "and":
      case "or":
        Node block = new Node("$" + name, null, null);
        open.peek().kids.add(block);
        open.push(block);
        break;
      case "close":
        open.pop();
        break;
      case "build":
        // build does nothing in this stub, so the condition can still be changed afterwards,
        // whereas OJAI makes a built condition immutable.
        break;
      case "isEmpty":
        return empty;
      case "condition":
        MemCondition other = handler(args[0]);
        if (!other.empty) {
          add(other.root);
        }
        break;
      case "is":
        add(new Node(((QueryCondition.Op) args[1]).getTagName(), args[0].toString(), args[2]));
        break;
      case "equals":
      case "notEquals":
        add(new Node(name.equals("equals") ? "$eq" : "$ne", args[0].toString(), args[1]));
        break;
      case "exists":
      case "notExists":
      case "in":
      case "notIn":
      case "like":
      case "matches":
        // An escape character passed to like is ignored here, and likeToRegex treats every % and _
        // as a wildcard, unlike OJAI's like with an escape character.
        Object operand = args.length > 1 ? args[1] : null;
        add(new Node("$" + name.toLowerCase(), args[0].toString(), operand));
        break;
      case "asJsonString":
        return toString();
      default:
        // OJAI condition calls that this stub lacks, such as sizeOf, typeOf, elementAnd, notLike
        // and notMatches, throw here instead of adding a test.
        throw unsupported(name);
    }
    return proxy;
  }

  private void add(Node node) {
    open.peek().kids.add(node);
    empty = false;
  }

  boolean test(Document doc) {
    return test(root, doc);
  }

  private static boolean test(Node node, Document doc) {
    if (node.path == null) {
      return node.op.equals("$or") ? node.kids.stream().anyMatch(k -> test(k, doc))
          : node.kids.stream().allMatch(k -> test(k, doc));
    }
    Value value = doc.getValue(node.path);
    if (value == null) {
      return node.op.equals("$ne") || node.op.equals("$notexists") || node.op.equals("$notin");
    }
    switch (node.op) {
      case "$exists":
        return true;
      case "$notexists":
        return false;
      case "$in":
      case "$notin":
        boolean found = ((List<?>) node.operand).stream()
            .anyMatch(o -> Integer.valueOf(0).equals(compare(value.getObject(), o)));
        return found == node.op.equals("$in");
      case "$like":
      case "$matches":
        String regex = node.op.equals("$like") ? likeToRegex((String) node.operand)
            : (String) node.operand;
        return value.getType() == Value.Type.STRING
            && Pattern.compile(regex, Pattern.DOTALL).matcher(value.getString()).matches();
      default:
        Integer c = compare(value.getObject(), node.operand);
        if (c == null) {
          return node.op.equals("$ne");
        }
        switch (node.op) {
          case "$ne":
            return c != 0;
          case "$eq":
            return c == 0;
          case "$lt":
            return c < 0;
          case "$le":
            return c <= 0;
          case "$gt":
            return c > 0;
          default:
            return c >= 0;
        }
    }
  }

  private static String likeToRegex(String like) {
    StringBuilder regex = new StringBuilder();
    for (char ch : like.toCharArray()) {
      regex.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
    }
    return regex.toString();
  }

  /**
   * Compares two values of the same kind: numbers by numeric value whatever their types, maps and
   * arrays by equality only. Returns null when they cannot be compared (e.g. number and string).
   */
  @SuppressWarnings("unchecked")
  static Integer compare(Object a, Object b) {
    Object x = normalize(a);
    Object y = normalize(b);
    if (x == null || y == null) {
      return x == y ? 0 : null;
    }
    if (x instanceof Comparable) {
      try {
        return ((Comparable<Object>) x).compareTo(y);
      } catch (ClassCastException e) {
        return null;
      }
    }
    return x.equals(y) ? 0 : null;
  }

  /**
   * Turns numbers into BigDecimal and documents into maps, recursively.
   */
  private static Object normalize(Object o) {
    if (o instanceof Value) {
      o = ((Value) o).getObject();
    }
    if (o instanceof Number) {
      return new BigDecimal(o.toString()).stripTrailingZeros();
    }
    if (o instanceof Document) {
      o = ((Document) o).asMap();
    }
    if (o instanceof Map) {
      Map<Object, Object> map = new LinkedHashMap<>();
      ((Map<?, ?>) o).forEach((k, v) -> map.put(k, normalize(v)));
      return map;
    }
    if (o instanceof List) {
      return ((List<?>) o).stream().map(MemCondition::normalize).collect(Collectors.toList());
    }
    return o;
  }

  /**
   * Orders values for sorting and for ids: a missing value first, then by value, else by type.
   */
  static int order(Value a, Value b) {
    if (a == null || b == null) {
      return a == b ? 0 : a == null ? -1 : 1;
    }
    Integer c = compare(a, b);
    return c != null ? c : a.getType().compareTo(b.getType());
  }

  @Override
  public String toString() {
    return json(root.kids.size() == 1 ? root.kids.get(0) : root);
  }

  private static String json(Node node) {
    String body;
    if (node.path == null) {
      body = node.kids.stream().map(MemCondition::json).collect(Collectors.joining(",", "[", "]"));
    } else if (node.operand == null) {
      body = json(node.path);
    } else {
      body = "{" + json(node.path) + ":" + json(node.operand) + "}";
    }
    return "{\"" + node.op + "\":" + body + "}";
  }

  /**
   * Writes a plain Java object as JSON, with OJAI's type tags where JSON lacks the type.
   */
  static String json(Object o) {
    if (o instanceof Map) {
      return ((Map<?, ?>) o).entrySet().stream()
          .map(e -> json(e.getKey()) + ":" + json(e.getValue()))
          .collect(Collectors.joining(",", "{", "}"));
    }
    if (o instanceof List) {
      return ((List<?>) o).stream().map(MemCondition::json)
          .collect(Collectors.joining(",", "[", "]"));
    }
    return Values.asJsonString(JsonValueBuilder.initFromObject(o));
  }
}

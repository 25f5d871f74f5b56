// Stand-in for the platform's DocumentMutation: records OJAI's mutation builder calls and applies
// them, in order, to a document of the in-memory store.
package com.galvitor.db.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.ojai.Document;
import org.ojai.FieldPath;
import org.ojai.Value;
import org.ojai.json.impl.JsonValueBuilder;
import org.ojai.store.DocumentMutation;
import org.ojai.store.exceptions.IllegalMutationException;
import org.ojai.util.Values;

/**
 * Each supported builder call is stored as a deferred step and the proxy is returned for chaining,
 * so no document changes until apply runs. Only set, setOrReplace, increment, decrement, append,
 * merge and delete are served, and every other DocumentMutation member, such as setNull, throws
 * UnsupportedOperationException here instead of recording a change as OJAI's interface describes.
 */
final class MemMutation extends ProxyHandler {

  private final List<Consumer<Document>> ops = new ArrayList<>();

  static DocumentMutation create() {
    return proxy(DocumentMutation.class, new MemMutation());
  }

  @Override
  Object call(Object proxy, String name, Object[] args) {
    String path = args.length > 0 ? args[0].toString() : null;
    switch (name) {
      case "set":
        ops.add(doc -> set(doc, path, (Value) args[1]));
        break;
      case "setOrReplace":
        ops.add(doc -> doc.set(path, (Value) args[1]));
        break;
      case "increment":
      case "decrement":
        BigDecimal amount = new BigDecimal(args[1].toString());
        BigDecimal delta = name.equals("increment") ? amount : amount.negate();
        Value.Type type = JsonValueBuilder.initFromObject(args[1]).getType();
        ops.add(doc -> increment(doc, path, delta, type));
        break;
      case "append":
        ops.add(doc -> append(doc, path, args[1]));
        break;
      case "merge":
        ops.add(doc -> merge(doc, path, (Document) args[1]));
        break;
      case "delete":
        ops.add(doc -> doc.delete(path));
        break;
      default:
        throw unsupported(name);
    }
    return proxy;
  }

  /**
   * Applies every operation in order; on IllegalMutationException the document is left part-way,
   * so the store applies mutations to a copy.
   */
  void apply(Document doc) {
    ops.forEach(op -> op.accept(doc));
  }

  /**
   * Returns the field's current value after checking that no prefix of the path is a non-map.
   */
  private static Value existing(Document doc, String path) {
    for (int dot = path.lastIndexOf('.'); dot > 0; dot = path.lastIndexOf('.', dot - 1)) {
      Value parent = doc.getValue(path.substring(0, dot));
      if (parent != null && parent.getType() != Value.Type.MAP) {
        throw new IllegalMutationException("`" + path.substring(0, dot) + "` is not a map");
      }
    }
    return doc.getValue(path);
  }

  private static IllegalMutationException illegal(String op, String path, Value old) {
    return new IllegalMutationException(
        "Cannot " + op + " `" + path + "`, which holds a " + old.getType());
  }

  private static void set(Document doc, String path, Value value) {
    Value old = existing(doc, path);
    if (old != null && kind(old) != kind(value)) {
      throw illegal("set", path, old);
    }
    doc.set(path, value);
  }

  /**
   * All numeric types count as one kind, since OJAI's JSON reads every number as a double.
   */
  private static Value.Type kind(Value value) {
    return value.getType().isNumeric() ? Value.Type.DOUBLE : value.getType();
  }

  private static void increment(Document doc, String path, BigDecimal delta, Value.Type type) {
    Value old = existing(doc, path);
    if (old == null) {
      doc.set(path, number(delta, type));
    } else if (old.getType().isNumeric()) {
      doc.set(path, number(Values.asDecimal(old).add(delta), old.getType()));
    } else {
      throw illegal("increment", path, old);
    }
  }

  private static Value number(BigDecimal n, Value.Type type) {
    switch (type) {
      case BYTE:
        return JsonValueBuilder.initFrom(n.byteValue());
      case SHORT:
        return JsonValueBuilder.initFrom(n.shortValue());
      case INT:
        return JsonValueBuilder.initFrom(n.intValue());
      case LONG:
        return JsonValueBuilder.initFrom(n.longValue());
      case FLOAT:
        return JsonValueBuilder.initFrom(n.floatValue());
      case DOUBLE:
        return JsonValueBuilder.initFrom(n.doubleValue());
      default:
        return JsonValueBuilder.initFrom(n);
    }
  }

  private static void append(Document doc, String path, Object tail) {
    Value old = existing(doc, path);
    if (old == null) {
      doc.set(path, JsonValueBuilder.initFromObject(tail));
    } else if (tail instanceof List && old.getType() == Value.Type.ARRAY) {
      List<Object> list = new ArrayList<>(old.getList());
      list.addAll((List<?>) tail);
      doc.set(path, list);
    } else if (tail instanceof String && old.getType() == Value.Type.STRING) {
      doc.set(path, old.getString() + tail);
    } else {
      throw illegal("append to", path, old);
    }
  }

  private static void merge(Document doc, String path, Document fields) {
    Value old = existing(doc, path);
    if (old == null) {
      doc.set(path, fields);
    } else if (old.getType() == Value.Type.MAP) {
      for (Map.Entry<String, Value> field : fields) {
        doc.set(FieldPath.parseFrom(path).cloneWithNewChild(field.getKey()), field.getValue());
      }
    } else {
      throw illegal("merge into", path, old);
    }
  }
}

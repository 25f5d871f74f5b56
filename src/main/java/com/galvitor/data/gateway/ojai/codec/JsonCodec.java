/*
 * Turns JSON text in OJAI's operator syntax into driver documents, conditions, mutations and
 * queries. Each public decode call goes through decode, which parses the text with decodeDocument
 * and hands the parsed document to condition, mutation or query. These walk the top-level keys in
 * order, switch on each operator, and read operands through object and strings. Every builder
 * comes from the one driver given to the constructor. Type mismatches and failed casts raised
 * while reading are rethrown as DecodingException, so callers see one exception type for
 * unreadable input.
 */
package com.galvitor.data.gateway.ojai.codec;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.ojai.Document;
import org.ojai.OjaiCodec;
import org.ojai.Value;
import org.ojai.exceptions.DecodingException;
import org.ojai.exceptions.TypeException;
import org.ojai.store.DocumentMutation;
import org.ojai.store.Driver;
import org.ojai.store.Query;
import org.ojai.store.QueryCondition;
import org.ojai.store.QueryCondition.Op;
import org.ojai.store.SortOrder;

/**
 * Converts JSON text in OJAI's syntax to the driver's documents, conditions, mutations and
 * queries, built with the driver's own builders. Text it cannot read, an unknown operator or a
 * value of the wrong shape is a DecodingException.
 */
public class JsonCodec implements OjaiCodec<String> {
  /**
   * Maps the six comparison operators to OJAI's Op. The comparison case in condition lists the
   * same six keys, so the lookup there never returns null; the map and that case must change
   * together.
   */
  private static final Map<String, Op> COMPARISONS = Map.of("$eq", Op.EQUAL, "$ne", Op.NOT_EQUAL,
      "$lt", Op.LESS, "$le", Op.LESS_OR_EQUAL, "$gt", Op.GREATER, "$ge", Op.GREATER_OR_EQUAL);

  /**
   * Source of every new document, condition, mutation and query; the codec holds no other state.
   */
  private final Driver driver;

  public JsonCodec(Driver driver) {
    this.driver = driver;
  }

  @Override
  public Document decodeDocument(String json) {
    try {
      return driver.newDocument(json);
    } catch (DecodingException e) {
      // decodeDocument declares no throws, so DecodingException is unchecked. It is caught first
      // and passed on as is, so the next clause does not wrap it a second time.
      throw e;
    } catch (RuntimeException e) {
      // Any other parser failure becomes a DecodingException that quotes the text and keeps the
      // cause.
      throw new DecodingException("Unreadable JSON: " + json, e);
    }
  }

  @Override
  public String encodeDocument(Document document) {
    return document.asJsonString();
  }

  @Override
  public QueryCondition decodeCondition(String json) {
    return decode(json, this::condition);
  }

  @Override
  public DocumentMutation decodeMutation(String json) {
    return decode(json, this::mutation);
  }

  @Override
  public Query decodeQuery(String json, Document options) {
    return decode(json, this::query);
  }

  @Override
  public String encodeQuery(Query query) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String encodeCondition(QueryCondition condition) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String encodeMutation(DocumentMutation mutation) {
    throw new UnsupportedOperationException();
  }

  /**
   * Parses the text and reads the parsed object. A value of another type than its place needs
   * (OJAI's TypeException, or a failed cast) becomes a DecodingException.
   */
  private <T> T decode(String json, Function<Document, T> reader) {
    // Parse errors leave here already as DecodingException, outside the try below.
    Document document = decodeDocument(json);
    try {
      return reader.apply(document);
    } catch (TypeException | ClassCastException e) {
      // Example: {"$exists": 5} makes getString throw TypeException, and {"$delete": [1]} fails
      // the String cast in strings. Both end here with the text quoted.
      throw new DecodingException("Unexpected value in " + json + ": " + e.getMessage(), e);
    }
  }

  /**
   * Several operators in one object, or several fields under one operator, are joined by AND.
   */
  private QueryCondition condition(Document json) {
    QueryCondition c = driver.newCondition();
    // Opens an AND block before the loop that every top-level operator adds to, so two operators
    // in one object must both hold; the close() after the loop ends it.
    c.and();
    for (Map.Entry<String, Value> entry : json) {
      String operator = entry.getKey();
      Value value = entry.getValue();
      switch (operator) {
        // Opens a nested AND or OR block and decodes each array element recursively as a condition
        // of its own. It then adds that condition and closes the block. Example: {"$or": [{"$in":
        // {"n": [3, 4]}}, {"$exists": "m"}]} gives (n in [3, 4] or m exists) inside the outer AND.
        case "$and", "$or" -> {
          if ("$and".equals(operator)) {
            c.and();
          } else {
            c.or();
          }
          for (Object element : value.getList()) {
            // Each element must be a JSON object; anything else fails this cast and decode turns
            // it into a DecodingException.
            c.condition(condition((Document) element));
          }
          c.close();
        }
        // $exists and $notexists take the field path as a bare string, not an object.
        case "$exists" -> c.exists(value.getString());
        case "$notexists" -> c.notExists(value.getString());
        // The remaining operators take an object of path to operand, and each path adds its own
        // test to the enclosing AND block. Example: {"$eq": {"a": 1, "b": 2}} requires both.
        case "$in" -> object(value).forEach(f -> c.in(f.getKey(), f.getValue().getList()));
        case "$notin" -> object(value).forEach(f -> c.notIn(f.getKey(), f.getValue().getList()));
        case "$like" -> object(value).forEach(f -> c.like(f.getKey(), f.getValue().getString()));
        case "$matches" -> object(value).forEach(f -> c.matches(f.getKey(), f.getValue().getString()));
        case "$eq", "$ne", "$lt", "$le", "$gt", "$ge" ->
            object(value).forEach(f -> compare(c, COMPARISONS.get(operator), f.getKey(), f.getValue()));
        // Any other key is rejected, including a plain field name at top level; operands always
        // sit under an operator.
        default -> throw unknown(operator);
      }
    }
    // Closes the outer AND block opened before the loop.
    c.close();
    return c.build();
  }

  /**
   * Adds one comparison, typed after the JSON value; objects and arrays only with $eq or $ne.
   */
  private static QueryCondition compare(QueryCondition c, Op op, String path, Value v) {
    Value.Type type = v.getType();
    // Maps and arrays can only be tested for equality or inequality. A range operator on them is
    // refused before any builder call.
    if ((type == Value.Type.MAP || type == Value.Type.ARRAY) && op != Op.EQUAL && op != Op.NOT_EQUAL) {
      throw new DecodingException("Objects and arrays compare only with $eq or $ne: " + path);
    }
    // The JSON value's own type picks the typed is() overload. So {"$eq": {"e": true}} compares e
    // with a boolean, and {"$gt": {"a": 5}} compares a with the number as parsed.
    return switch (type) {
      case BOOLEAN -> c.is(path, op, v.getBoolean());
      case STRING -> c.is(path, op, v.getString());
      case BYTE -> c.is(path, op, v.getByte());
      case SHORT -> c.is(path, op, v.getShort());
      case INT -> c.is(path, op, v.getInt());
      case LONG -> c.is(path, op, v.getLong());
      case FLOAT -> c.is(path, op, v.getFloat());
      case DOUBLE -> c.is(path, op, v.getDouble());
      case DECIMAL -> c.is(path, op, v.getDecimal());
      case DATE -> c.is(path, op, v.getDate());
      case TIME -> c.is(path, op, v.getTime());
      case TIMESTAMP -> c.is(path, op, v.getTimestamp());
      case INTERVAL -> c.is(path, op, v.getInterval());
      case BINARY -> c.is(path, op, v.getBinary());
      // Maps and arrays use equals or notEquals, since the check above has already limited op to
      // those two.
      case MAP -> op == Op.EQUAL ? c.equals(path, v.getMap()) : c.notEquals(path, v.getMap());
      case ARRAY -> op == Op.EQUAL ? c.equals(path, v.getList()) : c.notEquals(path, v.getList());
      // Any type not listed above, such as NULL, cannot be compared.
      default -> throw new DecodingException("Cannot compare " + path + " with " + v.asJsonString());
    };
  }

  /**
   * Each top-level key is one operation. Its operand, usually an object of path to value, adds one
   * step per path to the same mutation, in the order of the text.
   */
  private DocumentMutation mutation(Document json) {
    DocumentMutation m = driver.newMutation();
    for (Map.Entry<String, Value> entry : json) {
      Value value = entry.getValue();
      switch (entry.getKey()) {
        // $set goes to set and $put to setOrReplace, both passing the parsed Value unchanged.
        case "$set" -> object(value).forEach(f -> m.set(f.getKey(), f.getValue()));
        case "$put" -> object(value).forEach(f -> m.setOrReplace(f.getKey(), f.getValue()));
        case "$increment", "$decrement" -> {
          boolean up = "$increment".equals(entry.getKey());
          // A bare string names a field to step by one, and an object maps paths to amounts.
          // Example: {"$decrement": "n"} turns n from 1 into 0, and {"$increment": {"n": 2}} turns
          // 1 into 3.
          if (value.getType() != Value.Type.STRING) {
            object(value).forEach(f -> increment(m, up, f.getKey(), f.getValue()));
          } else if (up) {
            m.increment(value.getString(), 1);
          } else {
            m.decrement(value.getString(), 1);
          }
        }
        case "$append" -> object(value).forEach(f -> append(m, f.getKey(), f.getValue()));
        // Each path under $merge needs an object to merge in; any other value fails in object()
        // and becomes a DecodingException.
        case "$merge" -> object(value).forEach(f -> m.merge(f.getKey(), object(f.getValue())));
        // $delete takes one path or an array of paths.
        case "$delete" -> strings(value).forEach(m::delete);
        default -> throw unknown(entry.getKey());
      }
    }
    return m;
  }

  /**
   * The amount's JSON number type picks the matching increment or decrement overload. A non-number
   * amount is reported as a DecodingException that names the path.
   */
  private static DocumentMutation increment(DocumentMutation m, boolean up, String path, Value by) {
    return switch (by.getType()) {
      case BYTE -> up ? m.increment(path, by.getByte()) : m.decrement(path, by.getByte());
      case SHORT -> up ? m.increment(path, by.getShort()) : m.decrement(path, by.getShort());
      case INT -> up ? m.increment(path, by.getInt()) : m.decrement(path, by.getInt());
      case LONG -> up ? m.increment(path, by.getLong()) : m.decrement(path, by.getLong());
      case FLOAT -> up ? m.increment(path, by.getFloat()) : m.decrement(path, by.getFloat());
      case DOUBLE -> up ? m.increment(path, by.getDouble()) : m.decrement(path, by.getDouble());
      case DECIMAL -> up ? m.increment(path, by.getDecimal()) : m.decrement(path, by.getDecimal());
      default -> throw new DecodingException("Not a number to increment " + path + " by: " + by.asJsonString());
    };
  }

  private static DocumentMutation append(DocumentMutation m, String path, Value value) {
    // A string operand appends text; any other operand is read as a list, and a value that is not
    // an array fails in getList.
    return value.getType() == Value.Type.STRING ? m.append(path, value.getString()) : m.append(path, value.getList());
  }

  /**
   * Applies each top-level key to one query in the order the text lists them, then builds it.
   */
  private Query query(Document json) {
    Query q = driver.newQuery();
    for (Map.Entry<String, Value> entry : json) {
      Value value = entry.getValue();
      switch (entry.getKey()) {
        case "$select" -> q.select(strings(value).toArray(new String[0]));
        // $where reuses condition on its object operand, so it takes the same operators as a
        // stand-alone condition.
        case "$where" -> q.where(condition(object(value)));
        case "$orderby" -> {
          // An object maps each path to "asc" or "desc", while a string or an array of strings
          // sorts those paths ascending. Example: {"$orderby": "n"} sorts by n ascending.
          if (value.getType() == Value.Type.MAP) {
            object(value).forEach(f -> q.orderBy(f.getKey(), order(f.getValue().getString())));
          } else {
            strings(value).forEach(path -> q.orderBy(path, SortOrder.ASC));
          }
        }
        // $offset and $limit are read as long values.
        case "$offset" -> q.offset(value.getLong());
        case "$limit" -> q.limit(value.getLong());
        default -> throw unknown(entry.getKey());
      }
    }
    return q.build();
  }

  /**
   * Only lower-case "asc" and "desc" are accepted; anything else, such as "ASC", is a
   * DecodingException.
   */
  private static SortOrder order(String order) {
    return switch (order) {
      case "asc" -> SortOrder.ASC;
      case "desc" -> SortOrder.DESC;
      default -> throw new DecodingException("Sort order must be \"asc\" or \"desc\": " + order);
    };
  }

  /**
   * A JSON object of the parsed text: OJAI's parsed objects are documents themselves.
   */
  private static Document object(Value value) {
    // A value that is not an object fails here, which inside decode becomes a DecodingException.
    return (Document) value.getMap();
  }

  /**
   * A string, or an array of strings.
   */
  private static List<String> strings(Value value) {
    // Example: "n" gives ["n"], and ["a", "b"] gives both. A non-string element fails the cast,
    // which decode turns into a DecodingException.
    return value.getType() == Value.Type.STRING ? List.of(value.getString())
        : value.getList().stream().map(String.class::cast).toList();
  }

  /**
   * Returned, not thrown, so each switch default can write throw unknown(...) and the branch ends
   * there.
   */
  private static DecodingException unknown(String operator) {
    return new DecodingException("Unknown operator: " + operator);
  }
}

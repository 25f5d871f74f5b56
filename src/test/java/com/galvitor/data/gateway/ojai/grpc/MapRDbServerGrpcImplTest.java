/*
 * Runs the data RPCs through the generated blocking stub against one in-process service shared by
 * the class, started with authentication off and a query result limit of 3. Each test creates its
 * own table path through table(). The helpers build each protobuf request and mostly return only
 * the RpcError code. Conditions, mutations and queries travel as JSON text in the codec's operator
 * syntax, with an empty string where no condition is wanted.
 */
package com.galvitor.data.gateway.ojai.grpc;

import static com.galvitor.data.db.proto.ErrorCode.DECODING_ERROR;
import static com.galvitor.data.db.proto.ErrorCode.DOCUMENT_ALREADY_EXISTS;
import static com.galvitor.data.db.proto.ErrorCode.DOCUMENT_NOT_FOUND;
import static com.galvitor.data.db.proto.ErrorCode.ILLEGAL_MUTATION;
import static com.galvitor.data.db.proto.ErrorCode.INVALID_ARGUMENT;
import static com.galvitor.data.db.proto.ErrorCode.NO_ERROR;
import static com.galvitor.data.db.proto.ErrorCode.TABLE_ALREADY_EXISTS;
import static com.galvitor.data.db.proto.ErrorCode.TABLE_NOT_FOUND;
import static com.galvitor.data.db.proto.ErrorCode.UNKNOWN_PAYLOAD_ENCODING;
import static com.galvitor.data.db.proto.InsertMode.INSERT;
import static com.galvitor.data.db.proto.InsertMode.INSERT_OR_REPLACE;
import static com.galvitor.data.db.proto.InsertMode.REPLACE;
import static com.galvitor.data.db.proto.PayloadEncoding.JSON_ENCODING;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvitor.data.db.proto.CreateTableRequest;
import com.galvitor.data.db.proto.DeleteRequest;
import com.galvitor.data.db.proto.DeleteTableRequest;
import com.galvitor.data.db.proto.ErrorCode;
import com.galvitor.data.db.proto.FindByIdRequest;
import com.galvitor.data.db.proto.FindByIdResponse;
import com.galvitor.data.db.proto.FindRequest;
import com.galvitor.data.db.proto.FindResponse;
import com.galvitor.data.db.proto.FindResponseType;
import com.galvitor.data.db.proto.InsertMode;
import com.galvitor.data.db.proto.InsertOrReplaceRequest;
import com.galvitor.data.db.proto.MapRDbServerGrpc.MapRDbServerBlockingStub;
import com.galvitor.data.db.proto.RpcError;
import com.galvitor.data.db.proto.TableExistsRequest;
import com.galvitor.data.db.proto.UpdateRequest;
import com.galvitor.data.gateway.Configs;
import com.galvitor.data.gateway.MapRDataGrpcService;
import com.galvitor.data.gateway.TestSupport;

import io.grpc.ManagedChannel;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.ojai.Document;
import org.ojai.json.Json;

/**
 * The data calls through the generated client against the started service, authentication off.
 */
class MapRDbServerGrpcImplTest {
  /**
   * Static and shared by every test, so the distinct table paths keep the tests from seeing each
   * other's documents.
   */
  private static MapRDataGrpcService service;
  private static ManagedChannel channel;
  private static MapRDbServerBlockingStub stub;

  @BeforeAll
  static void start() throws Exception {
    // A result limit of 3 caps find replies below what a query asks for, as
    // findStreamsPlanThenResultsUpToTheConfiguredLimit shows.
    Document config = TestSupport.config()
        .set(Configs.MAPR_DAG_AUTH_REQUIRED, false)
        .set(Configs.MAPR_DAG_QUERY_RESULT_LIMIT, 3);
    service = TestSupport.start(config);
    channel = TestSupport.channel(config);
    stub = TestSupport.stub(channel);
  }

  @AfterAll
  static void stop() {
    channel.shutdownNow();
    service.stop();
  }

  @Test
  void tableAdmin() {
    // Create, create again, check, delete, check, delete again: the second try of each step gets
    // the matching error code instead of an exception.
    String path = "/data/admin";
    assertEquals(NO_ERROR, create(path));
    assertEquals(TABLE_ALREADY_EXISTS, create(path));
    assertEquals(NO_ERROR, exists(path));
    assertEquals(NO_ERROR, deleteTable(path));
    assertEquals(TABLE_NOT_FOUND, exists(path));
    assertEquals(TABLE_NOT_FOUND, deleteTable(path));
  }

  @Test
  void insertOrReplaceModes() {
    String t = table("/data/write");
    // Insert "a" with v 1, and a second INSERT finds it already there. INSERT_OR_REPLACE then sets
    // v to 3.
    assertEquals(NO_ERROR, put(t, INSERT, "{\"_id\": \"a\", \"v\": 1}", ""));
    assertEquals(DOCUMENT_ALREADY_EXISTS, put(t, INSERT, "{\"_id\": \"a\", \"v\": 2}", ""));
    assertEquals(NO_ERROR, put(t, INSERT_OR_REPLACE, "{\"_id\": \"a\", \"v\": 3}", ""));
    // REPLACE needs the document to exist: "b" was never written.
    assertEquals(DOCUMENT_NOT_FOUND, put(t, REPLACE, "{\"_id\": \"b\", \"v\": 1}", ""));
    // v is 3, so the condition v == 1 fails, and that is reported as DOCUMENT_NOT_FOUND; with v ==
    // 3 the replace goes through and sets v to 5.
    assertEquals(DOCUMENT_NOT_FOUND, put(t, REPLACE, "{\"_id\": \"a\", \"v\": 4}", "{\"$eq\": {\"v\": 1}}"));
    assertEquals(NO_ERROR, put(t, REPLACE, "{\"_id\": \"a\", \"v\": 5}", "{\"$eq\": {\"v\": 3}}"));
    // A condition goes only with REPLACE.
    assertEquals(INVALID_ARGUMENT, put(t, INSERT, "{\"_id\": \"c\"}", "{\"$eq\": {\"v\": 5}}"));
    // 5 comes from the conditional replace; the failed attempts left v untouched.
    assertEquals(5, number(doc(t, "a"), "v"));
  }

  @Test
  void findByIdWithProjectionsAndCondition() {
    String t = table("/data/read");
    put(t, INSERT, "{\"_id\": \"p\", \"a\": 1, \"b\": {\"c\": \"x\", \"d\": 2}, \"e\": true}", "");
    // Projecting a and b.c keeps only those paths, so b.d and e are left out of the result.
    Document projected = Json.newDocument(findById(t, "p", "", "a", "b.c").getJsonDocument());
    assertEquals("x", projected.getString("b.c"));
    assertEquals(1, number(projected, "a"));
    assertNull(projected.getValue("b.d"));
    assertNull(projected.getValue("e"));
    // e is true and b.c "x" matches "x%", so both parts of the AND hold and the document comes
    // back.
    assertEquals(NO_ERROR, findById(t, "p", "{\"$and\": [{\"$eq\": {\"e\": true}}, {\"$like\": {\"b.c\": \"x%\"}}]}")
        .getError().getErrCode());
    // a is 1, not above 5; a failed condition returns the same DOCUMENT_NOT_FOUND as the missing
    // id on the next line.
    assertEquals(DOCUMENT_NOT_FOUND, findById(t, "p", "{\"$gt\": {\"a\": 5}}").getError().getErrCode());
    assertEquals(DOCUMENT_NOT_FOUND, findById(t, "missing", "").getError().getErrCode());
  }

  @Test
  void findStreamsPlanThenResultsUpToTheConfiguredLimit() {
    String t = table("/data/query");
    for (int n = 1; n <= 6; n++) {
      put(t, INSERT, "{\"_id\": \"k" + n + "\", \"n\": " + n + ", \"name\": \"doc" + n + "\"}", "");
    }
    // Trace: n > 1 leaves 2 to 6, and descending gives 6, 5, 4, 3, 2. Offset 1 skips 6, and limit
    // 2 keeps 5 and 4. $select keeps only n, so name is absent.
    List<FindResponse> found = find(t, "{\"$select\": [\"n\"], \"$where\": {\"$gt\": {\"n\": 1}},"
        + " \"$orderby\": {\"n\": \"desc\"}, \"$offset\": 1, \"$limit\": 2}", true);
    // With the plan requested, the stream is the plan followed by the two documents.
    assertEquals(3, found.size());
    assertEquals(FindResponseType.QUERY_PLAN, found.get(0).getType());
    assertEquals(FindResponseType.RESULT_DOCUMENT, found.get(1).getType());
    Document first = Json.newDocument(found.get(1).getJsonResponse());
    assertEquals(5, number(first, "n"));
    assertNull(first.getValue("name"));
    assertEquals(4, number(Json.newDocument(found.get(2).getJsonResponse()), "n"));
    // Six documents match, grpc.service.ojai.query.result-limit is 3.
    assertEquals(3, find(t, "{\"$orderby\": \"n\"}", false).size());
  }

  @Test
  void conditionAndMutationOperators() {
    String t = table("/data/operators");
    put(t, INSERT, "{\"_id\": \"o1\", \"n\": 1, \"s\": \"apple\", \"m\": {\"a\": 1}}", "");
    put(t, INSERT, "{\"_id\": \"o2\", \"n\": 2, \"s\": \"banana\"}", "");
    put(t, INSERT, "{\"_id\": \"o3\", \"n\": 3}", "");
    // o1 has m and o3 has n = 3, while o2 matches neither side of the OR; ids returns them sorted
    // by _id.
    assertEquals(List.of("o1", "o3"), ids(t, "{\"$or\": [{\"$in\": {\"n\": [3, 4]}}, {\"$exists\": \"m\"}]}"));
    // Only "banana" matches b.n+ana, and n != 1 also holds for o2. o1's "apple" fails the regex,
    // and o3 has no s.
    assertEquals(List.of("o2"), ids(t, "{\"$matches\": {\"s\": \"b.n+ana\"}, \"$ne\": {\"n\": 1}}"));
    // n not in [2] leaves o1 and o3, and all three have n <= 3.
    assertEquals(List.of("o1", "o3"), ids(t, "{\"$notin\": {\"n\": [2]}, \"$le\": {\"n\": 3}}"));
    // Only o3 lacks s, and its n of 3 is below 5.
    assertEquals(List.of("o3"), ids(t, "{\"$notexists\": \"s\", \"$lt\": {\"n\": 5}}"));

    // $put replaces the string s with 7, $merge adds b to m, the bare-string $decrement takes n
    // from 1 to 0, and $delete removes m.a.
    assertEquals(NO_ERROR, update(t, "o1", "{\"$put\": {\"s\": 7}, \"$merge\": {\"m\": {\"b\": 2}},"
        + " \"$decrement\": \"n\", \"$delete\": [\"m.a\"]}", ""));
    Document updated = doc(t, "o1");
    assertEquals(7, number(updated, "s"));
    assertEquals(0, number(updated, "n"));
    assertEquals(2, number(updated, "m.b"));
    assertNull(updated.getValue("m.a"));
    // Merging an object into s, which holds a string, is refused by the store, not by the codec.
    assertEquals(ILLEGAL_MUTATION, update(t, "o2", "{\"$merge\": {\"s\": {\"b\": 2}}}", ""));
    // $rename is not an operator the codec knows, so the request fails while decoding.
    assertEquals(DECODING_ERROR, update(t, "o2", "{\"$rename\": {\"s\": \"t\"}}", ""));
  }

  @Test
  void updateWithAndWithoutCondition() {
    String t = table("/data/update");
    put(t, INSERT, "{\"_id\": \"u\", \"n\": 1, \"l\": [1], \"s\": \"a\"}", "");
    // $set makes s "b", $increment takes n from 1 to 3, and $append adds 2 to l, leaving two
    // elements.
    assertEquals(NO_ERROR, update(t, "u", "{\"$set\": {\"s\": \"b\"}, \"$increment\": {\"n\": 2},"
        + " \"$append\": {\"l\": [2]}}", ""));
    Document updated = doc(t, "u");
    assertEquals("b", updated.getString("s"));
    assertEquals(3, number(updated, "n"));
    assertEquals(2, updated.getList("l").size());
    // n is 3, so the condition fails. The delete is skipped, which the next check confirms.
    assertEquals(DOCUMENT_NOT_FOUND, update(t, "u", "{\"$delete\": \"s\"}", "{\"$eq\": {\"n\": 100}}"));
    assertEquals("b", doc(t, "u").getString("s"));
    assertEquals(NO_ERROR, update(t, "u", "{\"$delete\": \"s\"}", "{\"$eq\": {\"n\": 3}}"));
    assertNull(doc(t, "u").getValue("s"));
  }

  @Test
  void deleteWithAndWithoutCondition() {
    String t = table("/data/delete");
    put(t, INSERT, "{\"_id\": \"d1\", \"k\": 1}", "");
    put(t, INSERT, "{\"_id\": \"d2\", \"k\": 2}", "");
    assertEquals(NO_ERROR, delete(t, "d1", ""));
    assertEquals(DOCUMENT_NOT_FOUND, findById(t, "d1", "").getError().getErrCode());
    // The condition k == 5 fails, so d2 stays, as the next lookup shows; with k == 2 the delete
    // goes through.
    assertEquals(DOCUMENT_NOT_FOUND, delete(t, "d2", "{\"$eq\": {\"k\": 5}}"));
    assertEquals(NO_ERROR, findById(t, "d2", "").getError().getErrCode());
    assertEquals(NO_ERROR, delete(t, "d2", "{\"$eq\": {\"k\": 2}}"));
    assertEquals(DOCUMENT_NOT_FOUND, findById(t, "d2", "").getError().getErrCode());
  }

  @Test
  void errorsComeBackAsRpcErrors() throws Exception {
    String t = table("/data/errors");
    put(t, INSERT, "{\"_id\": \"e\", \"s\": \"text\"}", "");
    // No json_document is set, and the error message names that field.
    RpcError missing = stub.insertOrReplace(InsertOrReplaceRequest.newBuilder().setTablePath(t)
        .setPayloadEncoding(JSON_ENCODING).build()).getError();
    assertEquals(INVALID_ARGUMENT, missing.getErrCode());
    assertTrue(missing.getErrorMessage().contains("json_document"));
    // The payload encoding is left unset, which the service reports as an unknown encoding.
    assertEquals(UNKNOWN_PAYLOAD_ENCODING, stub.insertOrReplace(InsertOrReplaceRequest.newBuilder().setTablePath(t)
        .setJsonDocument("{\"_id\": \"x\"}").build()).getError().getErrCode());
    // Truncated JSON fails in parsing.
    assertEquals(DECODING_ERROR, put(t, INSERT, "{\"_id\": ", ""));
    // $near is not a codec operator, so the condition cannot be decoded.
    assertEquals(DECODING_ERROR, findById(t, "e", "{\"$near\": {\"s\": 1}}").getError().getErrCode());
    // The table was never created.
    assertEquals(TABLE_NOT_FOUND, put("/data/none", INSERT, "{\"_id\": \"x\"}", ""));
    // Incrementing the string field s is refused by the store. With the default settings the error
    // carries a Java stack trace.
    UpdateRequest illegalUpdate = updateRequest(t, "e", "{\"$increment\": {\"s\": 1}}", "");
    RpcError illegal = stub.update(illegalUpdate).getError();
    assertEquals(ILLEGAL_MUTATION, illegal.getErrCode());
    assertFalse(illegal.getJavaStackTrace().isEmpty());

    // A second service with stack traces turned off: the same request gets the same code but an
    // empty stack trace.
    Document quiet = TestSupport.config().set(Configs.MAPR_DAG_AUTH_REQUIRED, false)
        .set(Configs.MAPR_DAG_RPC_INC_STK_TRC, false);
    MapRDataGrpcService quietService = TestSupport.start(quiet);
    ManagedChannel quietChannel = TestSupport.channel(quiet);
    try {
      RpcError error = TestSupport.stub(quietChannel).update(illegalUpdate).getError();
      assertEquals(ILLEGAL_MUTATION, error.getErrCode());
      assertTrue(error.getJavaStackTrace().isEmpty());
    } finally {
      quietChannel.shutdownNow();
      quietService.stop();
    }
  }

  private static ErrorCode create(String path) {
    return stub.createTable(CreateTableRequest.newBuilder().setTablePath(path).build()).getError().getErrCode();
  }

  private static ErrorCode exists(String path) {
    return stub.tableExists(TableExistsRequest.newBuilder().setTablePath(path).build()).getError().getErrCode();
  }

  private static ErrorCode deleteTable(String path) {
    return stub.deleteTable(DeleteTableRequest.newBuilder().setTablePath(path).build()).getError().getErrCode();
  }

  /**
   * Fails the test if the table already exists, since create then returns TABLE_ALREADY_EXISTS.
   */
  private static String table(String path) {
    assertEquals(NO_ERROR, create(path));
    return path;
  }

  /**
   * Always sends JSON encoding; an empty condition means the write is unconditional.
   */
  private static ErrorCode put(String t, InsertMode mode, String json, String condition) {
    return stub.insertOrReplace(InsertOrReplaceRequest.newBuilder().setTablePath(t).setInsertMode(mode)
        .setPayloadEncoding(JSON_ENCODING).setJsonDocument(json).setJsonCondition(condition).build())
        .getError().getErrCode();
  }

  private static FindByIdResponse findById(String t, String id, String condition, String... projections) {
    // The id is placed into JSON text as is, so ids here must not contain quotes or backslashes.
    return stub.findById(FindByIdRequest.newBuilder().setTablePath(t).setPayloadEncoding(JSON_ENCODING)
        .setJsonDocument("{\"_id\": \"" + id + "\"}").setJsonCondition(condition)
        .addAllProjections(List.of(projections)).build());
  }

  /**
   * Asserts the document is found before parsing it, so a failed lookup reports its error code
   * instead of a parse failure.
   */
  private static Document doc(String t, String id) {
    FindByIdResponse response = findById(t, id, "");
    assertEquals(NO_ERROR, response.getError().getErrCode());
    return Json.newDocument(response.getJsonDocument());
  }

  /**
   * Drains the whole server stream before checking, then requires NO_ERROR on every message, the
   * plan included.
   */
  private static List<FindResponse> find(String t, String query, boolean plan) {
    List<FindResponse> responses = new ArrayList<>();
    stub.find(FindRequest.newBuilder().setTablePath(t).setPayloadEncoding(JSON_ENCODING).setJsonQuery(query)
        .setIncludeQueryPlan(plan).build()).forEachRemaining(responses::add);
    responses.forEach(response -> assertEquals(NO_ERROR, response.getError().getErrCode()));
    return responses;
  }

  private static List<String> ids(String t, String condition) {
    List<String> ids = new ArrayList<>();
    // Ordering by _id makes the returned list stable, so tests can compare it with a fixed list.
    find(t, "{\"$where\": " + condition + ", \"$orderby\": \"_id\"}", false)
        .forEach(response -> ids.add(Json.newDocument(response.getJsonResponse()).getIdString()));
    return ids;
  }

  private static UpdateRequest updateRequest(String t, String id, String mutation, String condition) {
    return UpdateRequest.newBuilder().setTablePath(t).setPayloadEncoding(JSON_ENCODING)
        .setJsonDocument("{\"_id\": \"" + id + "\"}").setJsonMutation(mutation).setJsonCondition(condition).build();
  }

  private static ErrorCode update(String t, String id, String mutation, String condition) {
    return stub.update(updateRequest(t, id, mutation, condition)).getError().getErrCode();
  }

  private static ErrorCode delete(String t, String id, String condition) {
    return stub.delete(DeleteRequest.newBuilder().setTablePath(t).setPayloadEncoding(JSON_ENCODING)
        .setJsonDocument("{\"_id\": \"" + id + "\"}").setJsonCondition(condition).build()).getError().getErrCode();
  }

  /**
   * JSON numbers may come back as any Number type, so each is widened to double before comparison.
   */
  private static double number(Document document, String field) {
    return ((Number) document.getValue(field).getObject()).doubleValue();
  }
}

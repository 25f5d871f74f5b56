/*
 * Serves gRPC document-store requests (ping, document insert/replace, lookup by id, streaming
 * find, update, delete, and table create, delete and exists) over one OJAI connection. Each
 * handler fills a response builder inside applyRpcFunction, which turns any thrown exception into
 * an RpcError with a matching ErrorCode. The handler then sends that error with its response and
 * completes the call; find may stream many messages first. Store work goes through
 * applyStoreFunction and admin work through applyAdminFunction, which borrow a DocumentStore or
 * Admin from the StoreManager and return it in a finally block. Payloads must be JSON-encoded and
 * are decoded by one shared JsonCodec.
 */
package com.galvitor.data.gateway.ojai.grpc;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ExecutionError;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.galvitor.data.db.proto.CreateTableRequest;
import com.galvitor.data.db.proto.CreateTableResponse;
import com.galvitor.data.db.proto.DeleteRequest;
import com.galvitor.data.db.proto.DeleteResponse;
import com.galvitor.data.db.proto.DeleteTableRequest;
import com.galvitor.data.db.proto.DeleteTableResponse;
import com.galvitor.data.db.proto.ErrorCode;
import com.galvitor.data.db.proto.FindByIdRequest;
import com.galvitor.data.db.proto.FindByIdResponse;
import com.galvitor.data.db.proto.FindRequest;
import com.galvitor.data.db.proto.FindResponse;
import com.galvitor.data.db.proto.FindResponseType;
import com.galvitor.data.db.proto.InsertMode;
import com.galvitor.data.db.proto.InsertOrReplaceRequest;
import com.galvitor.data.db.proto.InsertOrReplaceResponse;
import com.galvitor.data.db.proto.MapRDbServerGrpc;
import com.galvitor.data.db.proto.PayloadEncoding;
import com.galvitor.data.db.proto.PingRequest;
import com.galvitor.data.db.proto.PingResponse;
import com.galvitor.data.db.proto.RpcError;
import com.galvitor.data.db.proto.TableExistsRequest;
import com.galvitor.data.db.proto.TableExistsResponse;
import com.galvitor.data.db.proto.UpdateRequest;
import com.galvitor.data.db.proto.UpdateResponse;
import com.galvitor.data.gateway.Configs;
import com.galvitor.data.gateway.Constants;
import com.galvitor.data.gateway.ojai.ConnectionManager;
import com.galvitor.data.gateway.ojai.codec.JsonCodec;
import com.galvitor.data.gateway.ojai.grpc.exceptions.UnknownEncodingException;
import com.galvitor.data.gateway.ojai.store.CachingStoreManager;
import com.galvitor.data.gateway.ojai.store.StoreManager;
import com.galvitor.db.Admin;
import com.galvitor.db.exceptions.TableExistsException;
import com.galvitor.db.exceptions.TableNotFoundException;

import io.grpc.stub.ServerCallStreamObserver;
import io.grpc.stub.StreamObserver;

import java.util.Iterator;
import java.util.concurrent.ExecutionException;

import org.ojai.Document;
import org.ojai.JsonString;
import org.ojai.OjaiCodec;
import org.ojai.Value;
import org.ojai.annotation.API;
import org.ojai.exceptions.DecodingException;
import org.ojai.json.JsonOptions;
import org.ojai.store.Connection;
import org.ojai.store.DocumentMutation;
import org.ojai.store.DocumentStore;
import org.ojai.store.Query;
import org.ojai.store.QueryCondition;
import org.ojai.store.QueryResult;
import org.ojai.store.exceptions.DocumentExistsException;
import org.ojai.store.exceptions.DocumentNotFoundException;
import org.ojai.store.exceptions.IllegalMutationException;
import org.ojai.store.exceptions.StoreExistsException;
import org.ojai.store.exceptions.StoreNotFoundException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The base gRPC implementation delegating all request and response handling.
 */
public class MapRDbServerGrpcImpl extends MapRDbServerGrpc.MapRDbServerImplBase {
  private static final Logger log = LoggerFactory.getLogger(MapRDbServerGrpcImpl.class);
  /**
   * A separate logger name lets request payloads be logged at debug level without enabling debug
   * output for this class.
   */
  private static final Logger payloadLogger = LoggerFactory.getLogger("com.galvitor.db.rpc.Payload");

  /**
   * These builders are shared by all calls; find relies on streamResults returning this exact
   * instance so that an identity check can tell success from failure.
   */
  private static final RpcError.Builder NO_ERROR = RpcErrorManager.noError();
  private static final RpcError.Builder TABLE_NOT_FOUND_ERROR = RpcErrorManager.newError(ErrorCode.TABLE_NOT_FOUND);
  private static final RpcError.Builder DOCUMENT_NOT_FOUND = RpcErrorManager.newError(ErrorCode.DOCUMENT_NOT_FOUND);

  private static final JsonCodec JSON_CODEC = new JsonCodec(Constants.MAPR_OJAI_DRIVER);
  /**
   * getCondition returns this when the request has no condition, so handlers can test isEmpty() to
   * pick a plain store call over its check-and-* form.
   */
  private static final QueryCondition EMPTY_CONDITION = Constants.MAPR_OJAI_DRIVER.newCondition();

  private final Connection connection;
  private final StoreManager storeManager;
  private final OjaiCodec<String> codec = JSON_CODEC;
  private final Document config;
  /**
   * Caps how many documents one find call streams; it defaults to Integer.MAX_VALUE when not
   * configured.
   */
  private final int resultLimit;

  /**
   * Instantiates the gRPC implementation delegating the store related requests
   * depending on the given configuration.
   * @param config the configuration parameters which stores can be obtained and resources configured
   */
  public MapRDbServerGrpcImpl(Document config) {
    this.config = config;
    // The connection must exist before the store manager, which is built on it.
    this.connection = ConnectionManager.getConnection(config);
    this.storeManager = new CachingStoreManager(config, connection);
    this.resultLimit = Configs.getInt(config, Configs.MAPR_DAG_QUERY_RESULT_LIMIT, Integer.MAX_VALUE);
    // This setting is static, so it applies to errors from every instance, and the last instance
    // constructed decides it.
    RpcErrorManager.setIncludeStackTrace(Configs.getBoolean(config, Configs.MAPR_DAG_RPC_INC_STK_TRC, true));
  }

  @Override
  /**
   * {@inheritDoc}
   */
  public void ping(PingRequest request, StreamObserver<PingResponse> responseObserver) {
    // The response carries no fields, so one prebuilt instance is reused for every ping.
    responseObserver.onNext(PING_RESPONSE);
    responseObserver.onCompleted();
  }
  static final PingResponse PING_RESPONSE = PingResponse.newBuilder().build();

  @Override
  /**
   * {@inheritDoc}
   */
  public void insertOrReplace(InsertOrReplaceRequest request, StreamObserver<InsertOrReplaceResponse> responseObserver) {
    InsertOrReplaceResponse.Builder responseBuilder = InsertOrReplaceResponse.newBuilder();
    RpcError.Builder error = applyRpcFunction(request, responseBuilder, (req, resp) -> {
      checkEncoding(request.getPayloadEncoding());
      final InsertMode insertMode = req.getInsertMode();
      final String jsonDocument = checkNonEmpty(req.getJsonDocument(), "json_document");
      payloadLogger.debug("insertOrReplace:json_document: '{}'", jsonDocument);
      final Document document = codec.decodeDocument(jsonDocument);
      Value idValue = document.getId();
      // Every insert mode needs the document's _id; a missing id becomes an INVALID_ARGUMENT error
      // through applyRpcFunction.
      Preconditions.checkArgument(idValue != null, "`_id` field was not specified.");
      final QueryCondition condition = getCondition(req.getJsonCondition());
      // A condition is accepted only with REPLACE; for example, INSERT with a non-empty condition
      // fails here before any store is borrowed.
      Preconditions.checkArgument(condition.isEmpty() || insertMode == InsertMode.REPLACE,
              "A QueryCondition cannot be specified for %s InsertMode.", insertMode);

      return applyStoreFunction(req.getTablePath(), (store) -> {
        switch(insertMode) {
          case INSERT: {
            store.insert(document);
            break;
          }
          case INSERT_OR_REPLACE: {
            store.insertOrReplace(document);
            break;
          }
          case REPLACE: {
            // With no condition this is a plain replace; with one, a false result from
            // checkAndReplace is reported as DOCUMENT_NOT_FOUND rather than thrown.
            if (condition.isEmpty()) {
              store.replace(document);
            } else if (!store.checkAndReplace(idValue, condition, document)) {
              return DOCUMENT_NOT_FOUND;
            }
            break;
          }
          // Reached for any InsertMode value not listed above, and reported as INVALID_ARGUMENT.
          default: throw new IllegalArgumentException("Unrecognized InsertMode: " + insertMode);
        }
        return NO_ERROR;
      });
    });
    // The error is set on the same builder the lambda may have filled, so a response always
    // carries an error code, NO_ERROR on success.
    responseObserver.onNext(responseBuilder.setError(error).build());
    responseObserver.onCompleted();
  }

  @Override
  /**
   * {@inheritDoc}
   */
  public void findById(FindByIdRequest request, StreamObserver<FindByIdResponse> responseObserver) {
    FindByIdResponse.Builder responseBuilder = FindByIdResponse.newBuilder();;

    RpcError.Builder error = applyRpcFunction(request, responseBuilder, (req, resp) -> {
      checkEncoding(request.getPayloadEncoding());
      final String jsonDocument = checkNonEmpty(req.getJsonDocument(), "json_document");
      payloadLogger.debug("findById:json_document: '{}'", jsonDocument);
      final Document docPayload = codec.decodeDocument(jsonDocument);
      final QueryCondition condition = getCondition(req.getJsonCondition());
      // Stays null when the request lists no projections; otherwise the repeated field is copied
      // in order into an array for the store call.
      String[] fieldPaths = null;
      final int projectionsCount = req.getProjectionsCount();
      if (projectionsCount > 0) {
        int fpIdx = 0;
        fieldPaths = new String[projectionsCount];
        for (String fpStr: req.getProjectionsList()) {
          fieldPaths[fpIdx++] = fpStr;
        }
      }
      // The lambda below can only capture an effectively final variable, so the array is copied
      // into one.
      final String[] fieldPathsArray = fieldPaths;
      return applyStoreFunction(req.getTablePath(), (store) -> {
        Document doc = null;
        if (condition == null || condition.isEmpty())
          doc = store.findById(docPayload.getId(), fieldPathsArray);
        else
          doc = store.findById(docPayload.getId(), condition, fieldPathsArray);

        // A missing document is reported as an error code, not an exception, and leaves the
        // response without a document.
        if (doc == null) {
          return DOCUMENT_NOT_FOUND;
        }

        // The found document is encoded back to JSON with the same codec that decoded the request.
        String encodedDoc = codec.encodeDocument(doc);
        responseBuilder.setPayloadEncoding(PayloadEncoding.JSON_ENCODING)
                .setJsonDocument(encodedDoc);
        return NO_ERROR;
      });
    });
    responseObserver.onNext(responseBuilder.setError(error).build());
    responseObserver.onCompleted();
  }

  @Override
  /**
   * {@inheritDoc}
   */
  public void find(FindRequest request, StreamObserver<FindResponse> responseObserver) {
    // This builder is reused for every streamed message, so the error and encoding are set once
    // here.
    FindResponse.Builder responseBuilder = FindResponse.newBuilder()
            .setError(NO_ERROR)
            .setPayloadEncoding(PayloadEncoding.JSON_ENCODING);
    // The cast gives access to isReady(), used below before sending a trailing error.
    ServerCallStreamObserver<FindResponse> serverObserver = (ServerCallStreamObserver<FindResponse>) responseObserver;
    RpcError.Builder error = applyRpcFunction(request, responseBuilder, (req, resp) -> {
      checkEncoding(request.getPayloadEncoding());
      return applyStoreFunction(req.getTablePath(), (store) -> streamResults(store, req, resp, serverObserver));
    });
    try {
      // The identity check works because streamResults only returns NO_ERROR on success. Results
      // already streamed stay sent, and a failure becomes one final message holding just the
      // error, written only if the stream can still accept messages.
      if (error != NO_ERROR && serverObserver.isReady()) {
        responseObserver.onNext(FindResponse.newBuilder().setError(error).build());
      }
    } catch (Exception e) {
      log.error(e.getMessage()); // problem sending exception on streaming channel, probably lost connectivity with client. do nothing!
    }
    // The call is completed whether it succeeded, failed, or the error could not be sent.
    responseObserver.onCompleted();
  }

  /**
   * Decodes the query, runs it, and streams each result document as its own message on the
   * observer, with an optional query plan first. Exceptions propagate to applyRpcFunction, which
   * borrowed the store through applyStoreFunction.
   */
  private RpcError.Builder streamResults(DocumentStore store, FindRequest req, FindResponse.Builder responseBuilder,
                                         ServerCallStreamObserver<FindResponse> observer) {
    final String jsonQuery = checkNonEmpty(req.getJsonQuery(), "json_query");
    payloadLogger.debug("streamResults:json_query: '{}'", jsonQuery);
    // The server configuration is passed to the codec along with the query text.
    Query query = codec.decodeQuery(jsonQuery, config);

    // Try-with-resources closes the result set on normal end, on reaching the limit, and on any
    // exception while streaming.
    try (QueryResult queryResult = store.find(query)) {
      // When requested, the plan goes out as the first message, typed QUERY_PLAN, before any
      // documents.
      if (req.getIncludeQueryPlan()) {
        responseBuilder.setType(FindResponseType.QUERY_PLAN);
        responseBuilder.setJsonResponse(asJsonString(queryResult.getQueryPlan()));
        observer.onNext(responseBuilder.build());
      }
      int resultCount = 0;
      // The type is switched once; every later message from the reused builder is a
      // RESULT_DOCUMENT.
      responseBuilder.setType(FindResponseType.RESULT_DOCUMENT);
      Iterator<Document> iterator = queryResult.iterator();
      while (iterator.hasNext()) {
        Document document = iterator.next();
        responseBuilder.setJsonResponse(asJsonString(document));
        observer.onNext(responseBuilder.build());
        // The count is checked after sending, so with a limit of 100 the hundredth document is
        // sent and the loop stops even if more remain.
        if (++resultCount == resultLimit) {
          log.warn("Number of query results reached the configured max {}.", resultLimit);
          break;
        }
      }
    }
    return NO_ERROR;
  }

  @Override
  /**
   * {@inheritDoc}
   */
  public void update(UpdateRequest request, StreamObserver<UpdateResponse> responseObserver) {
    UpdateResponse.Builder responseBuilder = UpdateResponse.newBuilder();;
    RpcError.Builder error = applyRpcFunction(request, responseBuilder, (req, resp) -> {
      checkEncoding(request.getPayloadEncoding());
      final String jsonDocument = checkNonEmpty(req.getJsonDocument(), "json_document");
      payloadLogger.debug("update:json_document '{}'", jsonDocument);
      // Only the _id of this decoded document is used; the mutation arrives separately as its own
      // JSON field.
      Document idDoc = codec.decodeDocument(jsonDocument);
      Value idValue = idDoc.getId();
      Preconditions.checkArgument(idValue != null, "`_id` field was not specified.");
      final String jsonMutation = checkNonEmpty(req.getJsonMutation(), "json_mutation");
      payloadLogger.debug("update:json_mutation: '{}'", jsonMutation);
      DocumentMutation mutation = codec.decodeMutation(jsonMutation);
      return applyStoreFunction(req.getTablePath(), (store) -> {
        // The condition is decoded after the store is borrowed, so a decoding failure here still
        // returns the store through the finally block in applyStoreFunction.
        QueryCondition condition = getCondition(req.getJsonCondition());
        if (condition.isEmpty()) {
          store.update(idValue, mutation);
        } else if (!store.checkAndUpdate(idValue, condition, mutation)) {
          return DOCUMENT_NOT_FOUND;
        }
        return NO_ERROR;
      });
    });
    responseObserver.onNext(responseBuilder.setError(error).build());
    responseObserver.onCompleted();
  }

  @Override
  /**
   * {@inheritDoc}
   */
  public void delete(DeleteRequest request, StreamObserver<DeleteResponse> responseObserver) {
    DeleteResponse.Builder responseBuilder = DeleteResponse.newBuilder();
    RpcError.Builder error = applyRpcFunction(request, responseBuilder, (req, resp) -> {
      checkEncoding(request.getPayloadEncoding());
      final String jsonDocument = checkNonEmpty(req.getJsonDocument(), "json_document");
      Document idDoc = codec.decodeDocument(jsonDocument);
      Value idValue = idDoc.getId();
      Preconditions.checkArgument(idValue != null, "`_id` field was not specified.");
      return applyStoreFunction(req.getTablePath(), (store) -> {
        QueryCondition condition = getCondition(req.getJsonCondition());
        if (condition.isEmpty()) {
          store.delete(idValue);
        } else if (!store.checkAndDelete(idValue, condition)) {
          return DOCUMENT_NOT_FOUND;
        }
        return NO_ERROR;
      });
    });
    responseObserver.onNext(responseBuilder.setError(error).build());
    responseObserver.onCompleted();
  }

  @Override
  /**
   * {@inheritDoc}
   */
  public void createTable(CreateTableRequest request, StreamObserver<CreateTableResponse> responseObserver) {
    CreateTableResponse.Builder responseBuilder = CreateTableResponse.newBuilder();
    // An existing table surfaces as TableExistsException or StoreExistsException and maps to
    // TABLE_ALREADY_EXISTS.
    RpcError.Builder error = applyRpcFunction(request, responseBuilder, (req, resp) -> applyAdminFunction((admin) -> {
      String tablePath = request.getTablePath();
      admin.createTable(tablePath);
      return NO_ERROR;
    }));
    responseObserver.onNext(responseBuilder.setError(error).build());
    responseObserver.onCompleted();
  }
  @Override
  /**
   * {@inheritDoc}
   */
  public void deleteTable(DeleteTableRequest request, StreamObserver<DeleteTableResponse> responseObserver) {
    DeleteTableResponse.Builder responseBuilder = DeleteTableResponse.newBuilder();
    RpcError.Builder error = applyRpcFunction(request, responseBuilder, (req, resp) -> applyAdminFunction((admin) -> {
      String tablePath = request.getTablePath();
      admin.deleteTable(tablePath);
      return NO_ERROR;
    }));
    responseObserver.onNext(responseBuilder.setError(error).build());
    responseObserver.onCompleted();
  }

  @Override
  /**
   * {@inheritDoc}
   */
  public void tableExists(TableExistsRequest request, StreamObserver<TableExistsResponse> responseObserver) {
    TableExistsResponse.Builder responseBuilder = TableExistsResponse.newBuilder();
    RpcError.Builder error = applyRpcFunction(request, responseBuilder, (req, resp) -> applyAdminFunction((admin) -> {
      String tablePath = request.getTablePath();
      // Existence is reported only through the error code: NO_ERROR when the table exists,
      // TABLE_NOT_FOUND otherwise.
      return admin.tableExists(tablePath) ? NO_ERROR: TABLE_NOT_FOUND_ERROR;
    }));
    responseObserver.onNext(responseBuilder.setError(error).build());
    responseObserver.onCompleted();
  }


  /*
   *  Internals
   */
  private String checkNonEmpty(String arg, String missingArg) {
    // Null and empty strings both fail with IllegalArgumentException, which becomes
    // INVALID_ARGUMENT naming the missing field. The argument is returned so callers can validate
    // and assign in one step.
    Preconditions.checkArgument(arg != null && !arg.isEmpty(),
            "The required parameter `%s` was not specified in the request", missingArg);
    return arg;
  }

  private void checkEncoding(PayloadEncoding payloadEncoding) {
    // Any encoding other than JSON is rejected before decoding and maps to
    // UNKNOWN_PAYLOAD_ENCODING.
    if (payloadEncoding != PayloadEncoding.JSON_ENCODING) {
      throw new UnknownEncodingException(payloadEncoding);
    }
  }

  @API.NonNullable
  private QueryCondition getCondition(String jsonCondition) {
    // Null and empty both mean no condition; only non-empty text is decoded, so a malformed
    // condition raises a DecodingException.
    return jsonCondition != null && !jsonCondition.isEmpty() ?
            codec.decodeCondition(jsonCondition) : EMPTY_CONDITION;
  }

  private String asJsonString(JsonString jsonObj) {
    // A null object, such as a missing query plan, is sent as the empty JSON object "{}";
    // WITH_TAGS keeps type tags in the output.
    return jsonObj == null ? "{}" : jsonObj.asJsonString(JsonOptions.WITH_TAGS);
  }

  private RpcError.Builder applyStoreFunction(String tablePath, TableOperation function) {
    // The path is checked before borrowing, so an empty table_path never takes a store from the
    // manager.
    checkNonEmpty(tablePath, "table_path");
    DocumentStore store = storeManager.getStore(tablePath);
    try {
      return function.apply(store);
    } finally {
      // The store is handed back even when the operation throws, so each borrow has a matching
      // return.
      storeManager.putStore(store);
    }
  }

  private RpcError.Builder applyAdminFunction(AdminOperation function) {
    Admin admin = storeManager.getAdmin();
    try {
      return function.apply(admin);
    } finally {
      // As with stores, the admin is returned in finally on success or failure.
      storeManager.putAdmin(admin);
    }
  }

  /**
   * Runs one handler body and converts its outcome into an RpcError builder, so handlers never let
   * an exception escape to gRPC.
   */
  private <REQ, RSP> RpcError.Builder applyRpcFunction(REQ request, RSP responseBuilder, RpcOperation<REQ, RSP> function) {
    try {
      try {
        return function.apply(request, responseBuilder);
      } catch (Throwable t) {
        // The message is logged at error level, while the full stack trace appears only at debug
        // level.
        log.error(t.getMessage());
        log.debug(t.getMessage(), t);
        // unwrap cache exceptions in case something reaches the catch blocks
        // hierarchically wrapped exceptions are not handled adequately
        throw t instanceof UncheckedExecutionException || t instanceof ExecutionException || t instanceof ExecutionError ?
                t.getCause() : t;
      }
    } catch (UnknownEncodingException e) {
      // The catches are checked in order against the unwrapped exception; for example, a failed
      // Preconditions check lands on IllegalArgumentException and yields INVALID_ARGUMENT.
      return RpcErrorManager.newError(ErrorCode.UNKNOWN_PAYLOAD_ENCODING, e);
    } catch (DecodingException e) {
      return RpcErrorManager.newError(ErrorCode.DECODING_ERROR, e);
    } catch (StoreNotFoundException | TableNotFoundException e) {
      return RpcErrorManager.newError(ErrorCode.TABLE_NOT_FOUND, e);
    } catch (StoreExistsException | TableExistsException e) {
      return RpcErrorManager.newError(ErrorCode.TABLE_ALREADY_EXISTS, e);
    } catch (DocumentNotFoundException e) {
      return RpcErrorManager.newError(ErrorCode.DOCUMENT_NOT_FOUND, e);
    } catch (DocumentExistsException e) {
      return RpcErrorManager.newError(ErrorCode.DOCUMENT_ALREADY_EXISTS, e);
    } catch (IllegalMutationException e) {
      return RpcErrorManager.newError(ErrorCode.ILLEGAL_MUTATION, e);
    } catch (IllegalArgumentException e) {
      return RpcErrorManager.newError(ErrorCode.INVALID_ARGUMENT, e);
    } catch (UnsupportedOperationException e) {
      return RpcErrorManager.newError(ErrorCode.UNSUPPORTED_OPERATION, e);
    } catch (Throwable e) {
      // Anything not matched above, including Errors, becomes UNKNOWN_ERROR.
      return RpcErrorManager.newError(ErrorCode.UNKNOWN_ERROR, e);
    }
  }
}

/*
 * Store exception for a payload encoding value the code cannot handle; the message embeds that
 * encoding's string form.
 */
package com.galvitor.data.gateway.ojai.grpc.exceptions;

import com.galvitor.data.db.proto.PayloadEncoding;

import org.ojai.store.exceptions.StoreException;

public class UnknownEncodingException extends StoreException {

  private static final long serialVersionUID = 1455996580370418313L;

  public UnknownEncodingException(final PayloadEncoding payloadFormat) {
    super("Unknown encoding: " + payloadFormat);
  }

}

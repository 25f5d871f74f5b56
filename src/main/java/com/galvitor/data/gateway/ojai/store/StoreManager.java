/*
 * Contract for borrowing a document store by table path, or an Admin, and handing each back when
 * finished.
 */
package com.galvitor.data.gateway.ojai.store;

import com.galvitor.db.Admin;

import org.ojai.annotation.API;
import org.ojai.store.DocumentStore;

public interface StoreManager {

  DocumentStore getStore(@API.NonNullable String tablePath);

  void putStore(@API.NonNullable DocumentStore store);

  Admin getAdmin();

  void putAdmin(@API.NonNullable Admin admin);
}

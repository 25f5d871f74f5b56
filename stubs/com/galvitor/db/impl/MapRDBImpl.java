// Stand-in for the platform's database entry point: hands out admin handles and OJAI documents.
package com.galvitor.db.impl;

import com.galvitor.db.Admin;

import org.ojai.Document;
import org.ojai.json.Json;

@SuppressWarnings("checkstyle:HideUtilityClassConstructor")
public final class MapRDBImpl {

  private MapRDBImpl() {
  }

  public static Admin newAdmin() {
    return new AdminImpl();
  }

  public static Document newDocument() {
    return Json.newDocument();
  }
}

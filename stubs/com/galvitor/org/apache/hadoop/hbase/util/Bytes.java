// Stand-in for the platform's byte utilities: bytes to a UTF-8 string.
package com.galvitor.org.apache.hadoop.hbase.util;

import java.nio.charset.StandardCharsets;

public final class Bytes {
  private Bytes() {
  }

  public static String toString(byte[] bytes) {
    return new String(bytes, StandardCharsets.UTF_8);
  }
}

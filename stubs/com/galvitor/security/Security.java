// Stand-in for the platform's ticket loader: accepts a readable ticket file, otherwise answers
// ENOENT (2) or EACCES (13).
package com.galvitor.security;

import java.io.File;

public final class Security {
  private Security() {
  }

  public static int SetTicketAndKeyFile(String ticketFile) {
    File file = new File(ticketFile);
    return !file.exists() ? 2 : file.canRead() ? 0 : 13;
  }
}

// Stand-in for the platform's admin implementation: creates, finds, lists and deletes the
// in-memory tables (MemTable) that the OJAI driver serves.
package com.galvitor.db.impl;

import com.galvitor.db.Admin;
import com.galvitor.db.Table;
import com.galvitor.db.exceptions.TableExistsException;
import com.galvitor.db.exceptions.TableNotFoundException;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.hadoop.fs.Path;

public class AdminImpl implements Admin {

  /**
   * Creates an empty table; the flag is accepted and ignored.
   */
  public Table createTable(String tablePath, boolean flag) {
    MemTable table = new MemTable();
    if (MemTable.TABLES.putIfAbsent(tablePath, table) != null) {
      throw new TableExistsException("Table already exists: " + tablePath);
    }
    return table;
  }

  @Override
  public boolean tableExists(String tablePath) {
    return MemTable.TABLES.containsKey(tablePath);
  }

  @Override
  public boolean deleteTable(String tablePath) {
    if (MemTable.TABLES.remove(tablePath) == null) {
      throw new TableNotFoundException("Table not found: " + tablePath);
    }
    return true;
  }

  @Override
  public List<Path> listTables() {
    return MemTable.TABLES.keySet().stream().sorted().map(Path::new).collect(Collectors.toList());
  }

  /**
   * Lists the tables below a folder.
   */
  @Override
  public List<Path> listTables(String folder) {
    String prefix = folder.endsWith("/") ? folder : folder + "/";
    return MemTable.TABLES.keySet().stream().filter(t -> t.startsWith(prefix))
        .sorted().map(Path::new).collect(Collectors.toList());
  }

  @Override
  public void close() {
  }
}

// Stand-in for the platform's admin API: the table operations the gateway's ForwardingAdmin
// overrides. Those the in-memory AdminImpl does not implement throw UnsupportedOperationException.
package com.galvitor.db;

import com.galvitor.db.exceptions.DBException;
import com.galvitor.db.exceptions.FamilyNotFoundException;
import com.galvitor.db.exceptions.OpNotPermittedException;
import com.galvitor.db.exceptions.TableExistsException;
import com.galvitor.db.exceptions.TableNotFoundException;
import com.galvitor.db.index.IndexDesc;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.List;

import org.apache.hadoop.fs.Path;

/**
 * Only the String forms of listTables, tableExists and deleteTable, the no-argument listTables and
 * close are left abstract; every other member, including the Path overloads of listTables,
 * tableExists and deleteTable, throws UnsupportedOperationException by default instead of
 * delegating to its String form, so tableExists(Path) fails even on an implementation whose
 * tableExists(String) works.
 */
public interface Admin extends AutoCloseable {

  List<Path> listTables() throws DBException;

  List<Path> listTables(String folderOrPattern) throws DBException;

  boolean tableExists(String tablePath) throws DBException;

  boolean deleteTable(String tablePath) throws DBException;

  @Override
  void close();

  default List<Path> listTables(Path folderOrPattern) throws DBException {
    throw new UnsupportedOperationException();
  }

  default Table createTable(String tablePath) throws TableExistsException, DBException {
    throw new UnsupportedOperationException();
  }

  default Table createTable(Path tablePath) throws TableExistsException, DBException {
    throw new UnsupportedOperationException();
  }

  default Table createTable(TableDescriptor tableDesc) throws TableExistsException, DBException {
    throw new UnsupportedOperationException();
  }

  default Table createTable(TableDescriptor tableDesc, String[] splitPoints)
      throws TableExistsException, DBException {
    throw new UnsupportedOperationException();
  }

  default Table createTable(TableDescriptor tableDesc, ByteBuffer[] splitPoints)
      throws TableExistsException, DBException {
    throw new UnsupportedOperationException();
  }

  default void alterTable(TableDescriptor tableDesc)
      throws TableNotFoundException, OpNotPermittedException, DBException {
    throw new UnsupportedOperationException();
  }

  default boolean deleteFamily(String tablePath, String familyName)
      throws TableNotFoundException, FamilyNotFoundException, DBException {
    throw new UnsupportedOperationException();
  }

  default boolean deleteFamily(Path tablePath, String familyName)
      throws TableNotFoundException, FamilyNotFoundException, DBException {
    throw new UnsupportedOperationException();
  }

  default void alterFamily(String tablePath, String familyName, FamilyDescriptor familyDesc)
      throws TableNotFoundException, FamilyNotFoundException, OpNotPermittedException,
      DBException {
    throw new UnsupportedOperationException();
  }

  default void alterFamily(Path tablePath, String familyName, FamilyDescriptor familyDesc)
      throws TableNotFoundException, FamilyNotFoundException, OpNotPermittedException,
      DBException {
    throw new UnsupportedOperationException();
  }

  default boolean tableExists(Path tablePath) throws DBException {
    throw new UnsupportedOperationException();
  }

  default TableDescriptor getTableDescriptor(String tablePath) throws DBException {
    throw new UnsupportedOperationException();
  }

  default TableDescriptor getTableDescriptor(Path tablePath) throws DBException {
    throw new UnsupportedOperationException();
  }

  default Collection<IndexDesc> getTableIndexes(String tablePath) throws DBException {
    throw new UnsupportedOperationException();
  }

  default Collection<IndexDesc> getTableIndexes(Path tablePath) throws DBException {
    throw new UnsupportedOperationException();
  }

  default boolean deleteTable(Path tablePath) throws DBException {
    throw new UnsupportedOperationException();
  }
}

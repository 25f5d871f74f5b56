/*
 * Restricted Admin view over a shared Admin. Five calls that take String paths or no path are
 * forwarded: listTables(), listTables(String), createTable, tableExists and deleteTable. Every
 * other operation, including each Path overload, throws UnsupportedOperationException. close() is
 * left to the subclass, which is where AdminHolder turns closing into releasing a counted
 * reference.
 */
package com.galvitor.data.gateway.ojai.store;

import com.google.common.base.Preconditions;
import com.galvitor.db.Admin;
import com.galvitor.db.FamilyDescriptor;
import com.galvitor.db.Table;
import com.galvitor.db.TableDescriptor;
import com.galvitor.db.exceptions.DBException;
import com.galvitor.db.exceptions.FamilyNotFoundException;
import com.galvitor.db.exceptions.OpNotPermittedException;
import com.galvitor.db.exceptions.TableExistsException;
import com.galvitor.db.exceptions.TableNotFoundException;
import com.galvitor.db.impl.AdminImpl;
import com.galvitor.db.index.IndexDesc;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.List;

import org.apache.hadoop.fs.Path;

public abstract class ForwardingAdmin implements Admin {

  private final AdminImpl admin;

  public ForwardingAdmin(final Admin admin) {
    // The delegate is held as AdminImpl, and createTable uses its two-argument overload; any other
    // Admin fails here with ClassCastException, and null fails with NullPointerException.
    this.admin = (AdminImpl) Preconditions.checkNotNull(admin);
  }

  @Override
  public List<Path> listTables() throws DBException {
    return admin.listTables();
  }

  @Override
  public List<Path> listTables(final String folderOrPattern) throws DBException {
    // Forwards the folder or pattern unchanged; the Path form below is refused.
    return admin.listTables(folderOrPattern);
  }

  @Override
  public List<Path> listTables(final Path folderOrPattern) throws DBException {
    throw unsupportedException();
  }

  @Override
  public Table createTable(final String tablePath) throws TableExistsException, DBException {
    // Passes false as the second argument to the delegate; the descriptor, split-point and Path
    // variants below are all refused.
    return admin.createTable(tablePath, false);
  }

  @Override
  public Table createTable(final Path tablePath) throws TableExistsException, DBException {
    throw unsupportedException();
  }

  @Override
  public Table createTable(final TableDescriptor tableDesc) throws TableExistsException,
      DBException {
    throw unsupportedException();
  }

  @Override
  public Table createTable(final TableDescriptor tableDesc,
                           final String[] splitPoints) throws TableExistsException, DBException {
    throw unsupportedException();
  }

  @Override
  public Table createTable(final TableDescriptor tableDesc,
                           final ByteBuffer[] splitPoints) throws TableExistsException,
      DBException {
    throw unsupportedException();
  }

  @Override
  public void alterTable(final TableDescriptor tableDesc) throws TableNotFoundException,
      OpNotPermittedException, DBException {
    // Schema changes, column-family edits, descriptors and index listing are not exposed; each
    // such call throws before touching the delegate.
    throw unsupportedException();
  }

  @Override
  public boolean deleteFamily(final String tablePath,
                              final String familyName) throws TableNotFoundException,
      FamilyNotFoundException,
      DBException {
    throw unsupportedException();
  }

  @Override
  public boolean deleteFamily(final Path tablePath,
                              final String familyName) throws TableNotFoundException,
      FamilyNotFoundException,
      DBException {
    throw unsupportedException();
  }

  @Override
  public void alterFamily(final String tablePath, final String familyName,
                          final FamilyDescriptor familyDesc) throws TableNotFoundException,
      FamilyNotFoundException,
      OpNotPermittedException, DBException {
    throw unsupportedException();
  }

  @Override
  public void alterFamily(final Path tablePath, final String familyName,
                          final FamilyDescriptor familyDesc) throws TableNotFoundException,
      FamilyNotFoundException,
      OpNotPermittedException, DBException {
    throw unsupportedException();
  }

  @Override
  public boolean tableExists(final String tablePath) throws DBException {
    // Existence checks work only with String paths.
    return admin.tableExists(tablePath);
  }

  @Override
  public boolean tableExists(final Path tablePath) throws DBException {
    // Like every Path overload here, this is refused without calling the delegate.
    throw unsupportedException();
  }

  @Override
  public TableDescriptor getTableDescriptor(final String tablePath) throws DBException {
    throw unsupportedException();
  }

  @Override
  public TableDescriptor getTableDescriptor(final Path tablePath) throws DBException {
    throw unsupportedException();
  }

  @Override
  public Collection<IndexDesc> getTableIndexes(final String tablePath) throws DBException {
    throw unsupportedException();
  }

  @Override
  public Collection<IndexDesc> getTableIndexes(final Path tablePath) throws DBException {
    throw unsupportedException();
  }

  @Override
  public boolean deleteTable(final String tablePath) throws DBException {
    // Returns the delegate's result as is; the Path variant throws.
    return admin.deleteTable(tablePath);
  }

  @Override
  public boolean deleteTable(final Path tablePath) throws DBException {
    throw unsupportedException();
  }

  /**
   * Returns rather than throws, so callers write throw unsupportedException() and the compiler
   * sees each method end there; the exception carries no message.
   */
  private UnsupportedOperationException unsupportedException() {
    return new UnsupportedOperationException();
  }
}

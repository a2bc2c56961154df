/*
 * Holds a SQL result as a list of String[] rows, with a name-to-index column map. The loading
 * constructor runs the query through DB and hands the open Cursor first to readMetaData, which
 * must fill columns, and then to loadResultSet, which must fill items within maxRs. The cursor is
 * closed after both calls. Iteration uses cursor and row: next advances both, and remove and
 * reverse reset them because they move rows around.
 */
package org.zaltarix;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/**
 * 以String[]保存每一行的SQL查询结果集。
 */
public abstract class SqlSet {

  protected static String ID_NAME = "id";
  protected Map<String, Integer> columns;
  protected String[] row;
  protected ArrayList<String[]> items;
  /**
   * The row limit used when a subclass loads rows without the three-argument constructor.
   */
  protected int maxRs = 10000;
  /**
   * -1 means before the first row, so the first next() reads row 0.
   */
  protected int cursor = -1;
  protected DB mDb;

  /**
   * Takes the app's database only; the subclass loads its rows.
   */
  public SqlSet() {
    // Leaves items and columns null. The subclass must set both before next, getCount or getString
    // is called.
    mDb = Util.getDB();
  }

  public SqlSet(String sql, int maxRs) {
    this(Util.getDB(), sql, maxRs);
  }

  /**
   * Runs sql on db and loads at most maxRs rows.
   */
  public SqlSet(DB db, String sql, int maxRs) {
    mDb = db;
    this.maxRs = maxRs;
    items = new ArrayList<String[]>();
    Cursor c = null;
    // The finally block closes the Cursor even when readMetaData or loadResultSet throws.
    // closeQuery ignores null, which covers a singleQuery that failed before returning.
    try {
      c = db.singleQuery(sql);
      readMetaData(c);
      loadResultSet(c);
    } finally {
      db.closeQuery(c);
    }
  }

  protected abstract void readMetaData(Cursor metaData);

  protected abstract void loadResultSet(Cursor resultSet);

  public abstract String get(String id, String name);

  public abstract float getFloat(int id, String name);

  public abstract void remove(String[] row);

  /**
   * cursor keeps growing past the end, so further calls keep returning false until reset. row
   * still holds the last row read.
   */
  public boolean next() {
    cursor++;
    if (cursor >= items.size())
      return false;
    row = items.get(cursor);
    return true;
  }

  public void reset() {
    cursor = -1;
  }

  public int getCount() {
    return items.size();
  }

  public String[] getCurrentRow() {
    return row;
  }

  /**
   * An unknown column throws a named error, and a null cell gives "".
   */
  public String getString(String name) {
    // Column lookup goes through columns, which readMetaData filled. The index is into each
    // String[] row.
    Integer col = columns.get(name);
    if (col == null)
      throw new RuntimeException("No such column `" + name + "`.");
    String v = row[col];
    return v == null ? "" : v;
  }

  public String get(String name) {
    return getString(name);
  }

  /**
   * Drops the row at index from the loaded rows and restarts iteration.
   */
  public String[] remove(int index) {
    // Reset comes first because removing shifts every later row down one. A live cursor would
    // otherwise skip a row.
    reset();
    return items.remove(index);
  }

  public SqlSet reverse() {
    reset();
    Collections.reverse(items);
    return this;
  }
}

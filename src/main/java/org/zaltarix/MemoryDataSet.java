/*
 * A row set held in memory, read in two ways. One way uses a cursor: next and reset move it, and
 * the overloads that take only a column name read the row it points at. The other way uses the
 * overloads that take a position first, which read any row and leave the cursor alone. The
 * overloads with a def argument take a fallback value. Columns maps each column name to its index
 * in a row of type T, so every getter resolves the name through it.
 */
package org.zaltarix;

import java.util.Comparator;
import java.util.Date;
import java.util.Map;

/**
 * 内存数据集：按列名读取当前行，或按位置读取任意行。
 */
public interface MemoryDataSet<T> {

  Map<String, Integer> getColumns();

  /**
   * Replaces the name-to-index map that every getter resolves names through.
   */
  void setMetaData(Map<String, Integer> columns);

  boolean hasColumn(String name);

  int getCount();

  boolean next();

  void reset();

  T getCurrentRow();

  T row(int position);

  String getId();

  String getId(int rowIndex);

  String get(String name);

  String get(String name, String def);

  int getInt(String name);

  int getInt(String name, int def);

  float getFloat(String name);

  double getDouble(String name);

  boolean getBoolean(String name);

  long getLong(String name);

  String getLongDateStr(String name);

  String getLongDateStr(String name, String fmt);

  String get(int pos, String name);

  String get(int pos, String name, String def);

  int getInt(int pos, String name);

  int getInt(int pos, String name, int def);

  float getFloat(int pos, String name);

  double getDouble(int pos, String name);

  boolean getBoolean(int pos, String name);

  long getLong(int pos, String name);

  Date getDate(int pos, String name);

  String getDateStr(int pos, String name);

  String getDateStr(int pos, String name, String fmt);

  String getLongDateStr(int pos, String name, String fmt);

  void add(T row);

  void add(MemoryDataSet<T> set);

  void insert(int index, T row);

  /**
   * The two modify overloads mirror the two ways of reading: the current row, or a row given by
   * position.
   */
  void modify(String name, Object v);

  void modify(int pos, String name, Object v);

  /** Removes the current row. */
  void remove();

  T remove(int index);

  void remove(T row);

  void clear();

  int indexOf(String colName, Object colVal);

  MemoryDataSet<T> reverse();

  void shuffle();

  void sort(Comparator<T> c);

  /**
   * Wraps this set as a page of data, so it can be handled the same way as paged server data.
   */
  Pagenation<T> toPagenation();

  /** The current row as column name to cell text. */
  Map<String, String> toRowMap();
}

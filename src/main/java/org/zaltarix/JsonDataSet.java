/*
 * Holds a table parsed from a JSON array whose first element lists the column names and whose
 * other elements are rows, and reads or edits cells by column name. readMetaData maps each name to
 * its index, and the getters turn a name into that index before calling opt on a row. Rows are
 * reached through a cursor moved by next, by position in items, or by passing a JSONArray row
 * directly. Mutators such as add, insert, remove(int) and clear rewind the cursor through reset,
 * and optional per-row tags sit in a side map keyed by row position.
 */
package org.zaltarix;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 以JSONArray保存的内存数据集。
 * 
 * <p>
 * 数据源格式为[列数组, 数据数组, ...]，第一项为列名，其余每项为一行数据。
 * </p>
 * 
 */
public class JsonDataSet implements MemoryDataSet<JSONArray> {

  /**
   * Source text for the no-argument constructor: an empty column list and no rows.
   */
  private static String EMPTY = "[[]]";
  /**
   * Column name that both getId overloads look up.
   */
  protected static String ID_NAME = "id";
  /**
   * Column name to index within each row array; because put overwrites, a repeated name keeps its
   * last index.
   */
  protected Map<String, Integer> columns;
  /**
   * Row at the cursor. Only next sets it and remove() clears it, so the cursor getters need a next
   * call that returned true before them.
   */
  protected JSONArray row;
  /**
   * Data rows in order, without the header array.
   */
  protected ArrayList<JSONArray> items;
  protected int maxRs = 10000;
  /**
   * -1 means before the first row; next increments first, so its first call reads position 0.
   */
  protected int cursor = -1;
  /**
   * getDateStr and getLongDateStr key formatters by pattern.
   */
  private HashMap<String, SimpleDateFormat> dsMap;
  /**
   * Created on demand by ensureRowTags; maps a row position to that row's key/value tags.
   */
  private HashMap<Integer, HashMap<String, Object>> rowTags;

  /**
   * 此构造函数是将[列数组, 数据数组, ...]这样的数组作为数据源输入。
   * 同时会自动重置数据集游标
   * 
   * @param arrayset
   *          [列数组, 数据数组, ...]
   */
  public JsonDataSet(JSONArray arrayset) {
    try {
      // The header must be an array, or the JSONException is reported as a malformed format; for
      // [['name','age'],['Rock',27]] sz is 1.
      JSONArray meta = arrayset.getJSONArray(0);
      readMetaData(meta);
      int sz = arrayset.length() - 1;
      if (sz < 0)
        throw new RuntimeException("Invalid json data format.");
      items = new ArrayList<JSONArray>(sz);
      // Starts at 1 to skip the header; each later element must itself be an array.
      for (int i = 1; i <= sz; i++) {
        items.add(arrayset.getJSONArray(i));
      }
    } catch (JSONException e) {
      throw new RuntimeException(
          "Unwellformed dataSet data array format.");
    }
  }

  /**
   * 此构造函数将构造一个空的DataSet
   */
  public JsonDataSet() throws JSONException {
    this(new JSONArray(EMPTY));
  }

  /**
   * 重载构造函数，目的也是输入其他形式的元数据
   * 在上一个构造函数中，是已经组装好的元数据组
   * 在本构造函数中，是未组装（但格式要对）的元数据。
   * @param metaSource [列数组, 数据数组, ...]形式的JSON文本
   * @throws JSONException 表示传入的格式不对
   */
  public JsonDataSet(String metaSource) throws JSONException {
    this(new JSONArray(metaSource));
  }
  
  public void trace() {
  	System.out.println("----DS------");
  	System.out.println("cursor:" + this.cursor);
  	System.out.println("count:" + getCount());
  	if (this.items != null)
    	System.out.println("size:" + this.items.size());
  }

  @Override
  public Map<String, Integer> getColumns() {
    return columns;
  }

  @Override
  public JSONArray getCurrentRow() {
    return this.row;
  }

  private void ensureRowTags() {
    if (rowTags == null)
      rowTags = new HashMap<Integer, HashMap<String, Object>>();
  }

  /**
   * optString turns a non-string header entry into its text, so each entry becomes a column name
   * at its own index.
   */
  protected void readMetaData(JSONArray metaData) {
    int len = metaData.length();
    columns = new HashMap<String, Integer>(len);
    for (int i = 0; i < len; i++) {
      columns.put(metaData.optString(i), i);
    }
  }

  @Override
  public void setMetaData(Map<String, Integer> columns) {
    // Only allowed while the set holds no rows, since existing rows were laid out by the old index
    // map.
    if (getCount() > 0)
      throw new RuntimeException(
          "Make sure this set is empty before set metadata.");
    this.columns = columns;
  }

  public JSONArray getRow(int pos) {
    return items.get(pos);
  }

  @Override
  public boolean next() {
    boolean hasRow = false;
    // The cursor keeps rising past the end, so iterating again needs reset. After a false return,
    // row still holds the last row that was read.
    cursor++;
    if (cursor >= items.size()) {
      hasRow = false;
    } else {
      row = items.get(cursor);
      hasRow = true;
    }
    return hasRow;
  }

  @Override
  public String get(String name) {
    return this.row.optString(this.columns.get(name));
  }

  @Override
  public int getCount() {
    return this.items.size();
  }

  public String getString(String name) {
    // Unlike most getters, this checks the name first and reports an unknown column by name. A row
    // shorter than the index yields null and therefore "".
    Integer col = columns.get(name);
    if (col == null)
      throw new RuntimeException("No such column `" + name + "`.");
    Object o = row.opt(col);
    if (o == null)
      return "";
    return o.toString();
  }
  public JSONArray row() {
    return this.row;
  }
  public Object getObject(int pos, String name, String def) {
    JSONArray row = items.get(pos);
    Object o = row.opt(columns.get(name));
    return o == null ? def : o;
  }
  public String getString(int pos, String name) {
    Integer col = columns.get(name);
    if (col == null)
      throw new RuntimeException("No such column `" + name + "`.");
    JSONArray row = items.get(pos);
    Object o = row.opt(col);
    if (o == null)
      return "";
    return o.toString();
  }

  @Override
  public int getInt(int pos, String name) {
    JSONArray row = items.get(pos);
    Object o = row.opt(columns.get(name));
    return Util.isEmpty(o) ? 0 : Integer.parseInt(o.toString());
  }

  @Override
  public String get(int pos, String name, String def) {
    JSONArray row = items.get(pos);
    Object o = row.opt(columns.get(name));
    return Util.isEmpty(o) ? def : o.toString();
  }

  @Override
  public int getInt(int pos, String name, int def) {
    JSONArray row = items.get(pos);
    Object o = row.opt(columns.get(name));
    return Util.isEmpty(o) ? def : Integer.parseInt(o.toString());
  }

  @Override
  public float getFloat(int pos, String name) {
    JSONArray row = items.get(pos);
    Object o = row.opt(columns.get(name));
    return Util.isEmpty(o) ? 0 : Float.parseFloat(o.toString());
  }

  @Override
  public double getDouble(int pos, String name) {
    JSONArray row = items.get(pos);
    Object o = row.opt(columns.get(name));
    return Util.isEmpty(o) ? 0 : Double.parseDouble(o.toString());
  }

  @Override
  public boolean getBoolean(int pos, String name) {
    JSONArray row = items.get(pos);
    Object o = row.opt(columns.get(name));
    // A nonzero Integer is true. Otherwise the cell's text is read: only "0", "false" and "FALSE"
    // are false, so "no" counts as true and a JSON false is false.
    return Util.isEmpty(o) ? false : o instanceof Integer ? ((Integer) o != 0) : 
    	("0".equals(o.toString()) ? false : (!"false".equals(o.toString()) && !"FALSE".equals(o.toString())));
  }

  @Override
  public long getLong(int pos, String name) {
    JSONArray row = items.get(pos);
    Object o = row.opt(columns.get(name));
    return Util.isEmpty(o) ? 0 : Long.parseLong(o.toString());
  }
  
  @Override
  public String getDateStr(int pos, String name, String fmt) {
    // One SimpleDateFormat is built per pattern string and cached in dsMap, where all the
    // getDateStr and getLongDateStr overloads share it.
    if (dsMap == null)
      dsMap = new HashMap<String, SimpleDateFormat>();
    SimpleDateFormat df = dsMap.get(fmt);
    if (df == null) {
      df = new SimpleDateFormat(fmt);
      dsMap.put(fmt, df);
    }
    // An empty cell gives "" instead of a formatted date.
    Date d = getDate(pos, name);
    return d == null ? "" : df.format(d);
  }

  @Override
  public String getDateStr(int pos, String name) {
    return getDateStr(pos, name, "yyyy-MM-dd");
  }

  @Override
  public Date getDate(int pos, String name) {
    // Parses the cell text with Util.DATE_DB_YMDHMS, as getDate(name) does.
    return getDate(items.get(pos), name);
  }
  
  public Object getObject(String name) {
    return this.row.opt(this.columns.get(name));
  }
  
  public Object getObject(String name, Object def) {
    Object o = this.row.opt(this.columns.get(name));
    return o == null ? def : o;
  }
  @Override
  public int getInt(String name) {
    Object o = this.row.opt(this.columns.get(name));
    return Util.isEmpty(o) ? 0 : Integer.parseInt(o.toString());
  }

  @Override
  public String get(String name, String def) {
    Object o = this.row.opt(this.columns.get(name));
    return Util.isEmpty(o) ? def : o.toString();
  }

  @Override
  public int getInt(String name, int def) {
    Object o = this.row.opt(this.columns.get(name));
    return Util.isEmpty(o) ? def : Integer.parseInt(o.toString());
  }

  @Override
  public float getFloat(String name) {
    Object o = this.row.opt(this.columns.get(name));
    return Util.isEmpty(o) ? 0 : Float.parseFloat(o.toString());
  }

  @Override
  public double getDouble(String name) {
    Object o = this.row.opt(this.columns.get(name));
    return Util.isEmpty(o) ? 0 : Double.parseDouble(o.toString());
  }

  @Override
  public boolean getBoolean(String name) {
    Object o = this.row.opt(this.columns.get(name));
    // Uses Boolean.parseBoolean, so only text equal to "true" (case ignored) is true;
    // getBoolean(pos, name) instead treats "no" as true.
    return Util.isEmpty(o) ? false
        : (o instanceof Integer ? (Integer) o != 0
            : Boolean.parseBoolean(o.toString()));
  }

  @Override
  public long getLong(String name) {
    Object o = this.row.opt(this.columns.get(name));
    return Util.isEmpty(o) ? 0 : Long.parseLong(o.toString());
  }

  public String getDateStr(String name, String fmt) {
    if (dsMap == null)
      dsMap = new HashMap<String, SimpleDateFormat>();
    SimpleDateFormat df = dsMap.get(fmt);
    if (df == null) {
      df = new SimpleDateFormat(fmt);
      dsMap.put(fmt, df);
    }
    Date d = getDate(name);
    return d == null ? "" : df.format(d);
  }

  public String getDateStr(String name) {
    return getDateStr(name, "yyyy-MM-dd");
  }

  public Date getDate(String name) {
    // An empty cell gives null. Other text must match Util.DATE_DB_YMDHMS, or the ParseException
    // is rethrown with the column name as its message.
    Object o = row.opt(columns.get(name));
    if (Util.isEmpty(o))
      return null;
    Date date = null;
    try {
      date = Util.DATE_DB_YMDHMS.parse(getString(name));
    } catch (ParseException e) {
      throw new RuntimeException(name, e);
    }
    return date;
  }
  
  @Override
	public String getLongDateStr(String name, String fmt) {
  	// Reads the cell as epoch milliseconds, and 0 or an empty cell gives "". Formatting uses the
  	// default time zone, so 86400000 shows as 1970-01-02 at UTC but 1970-01-01 west of it.
  	long v = getLong(name);
  	if (v == 0) return "";
    if (dsMap == null)
      dsMap = new HashMap<String, SimpleDateFormat>();
    SimpleDateFormat df = dsMap.get(fmt);
    if (df == null) {
      df = new SimpleDateFormat(fmt);
      dsMap.put(fmt, df);
    }
    return df.format(new Date(v));
	}

  @Override
	public String getLongDateStr(String name) {
		return getLongDateStr(name, "yyyy-MM-dd");
	}
  
  @Override
	public String getLongDateStr(int pos, String name, String fmt) {
  	long v = getLong(pos, name);
  	if (v == 0) return "";
    if (dsMap == null)
      dsMap = new HashMap<String, SimpleDateFormat>();
    SimpleDateFormat df = dsMap.get(fmt);
    if (df == null) {
      df = new SimpleDateFormat(fmt);
      dsMap.put(fmt, df);
    }
    return df.format(new Date(v));
	}
  /**
   * The row-argument variants read any JSONArray through this set's column map; the row need not
   * be one of items.
   */
  public String getString(JSONArray row, String name) {
    Integer col = columns.get(name);
    if (col == null)
      throw new RuntimeException("No such column `" + name + "`.");
    Object o = row.opt(col);
    if (o == null)
      return "";
    return o.toString();
  }

  public int getInt(JSONArray row, String name) {
    Object o = row.opt(columns.get(name));
    return Util.isEmpty(o) ? 0 : Integer.parseInt(o.toString());
  }

  public String get(JSONArray row, String name, String def) {
    Object o = row.opt(columns.get(name));
    return Util.isEmpty(o) ? def : o.toString();
  }

  public int getInt(JSONArray row, String name, int def) {
    Object o = row.opt(columns.get(name));
    return Util.isEmpty(o) ? def : Integer.parseInt(o.toString());
  }

  public float getFloat(JSONArray row, String name) {
    Object o = row.opt(columns.get(name));
    return Util.isEmpty(o) ? 0 : Float.parseFloat(o.toString());
  }

  public double getDouble(JSONArray row, String name) {
    Object o = row.opt(columns.get(name));
    return Util.isEmpty(o) ? 0 : Double.parseDouble(o.toString());
  }

  public boolean getBoolean(JSONArray row, String name) {
    Object o = row.opt(columns.get(name));
    return Util.isEmpty(o) ? false
        : (o instanceof Integer ? (Integer) o != 0
            : Boolean.parseBoolean(o.toString()));
  }

  public long getLong(JSONArray row, String name) {
    Object o = row.opt(columns.get(name));
    return Util.isEmpty(o) ? 0 : Long.parseLong(o.toString());
  }

  public String getDateStr(JSONArray row, String name, String fmt) {
    if (dsMap == null)
      dsMap = new HashMap<String, SimpleDateFormat>();
    SimpleDateFormat df = dsMap.get(fmt);
    if (df == null) {
      df = new SimpleDateFormat(fmt);
      dsMap.put(fmt, df);
    }
    Date d = getDate(row, name);
    return d == null ? "" : df.format(d);
  }

  public String getDateStr(JSONArray row, String name) {
    return getDateStr(row, name, "yyyy-MM-dd");
  }

  public Date getDate(JSONArray row, String name) {
    Object o = row.opt(columns.get(name));
    try {
      // Same rule as getDate(name): empty gives null and unparseable text rethrows with the column
      // name.
      return Util.isEmpty(o) ? null : Util.DATE_DB_YMDHMS.parse(getString(row, name));
    } catch (ParseException e) {
      throw new RuntimeException(name, e);
    }
  }

  public static JsonDataSet from(JSONArray array) {
    return new JsonDataSet(array);
  }

  public void add(JsonDataSet ds) {
    // Drains ds through its own cursor, so only rows after ds's current position are copied and ds
    // is left at its end. The same row objects are appended, and this set's cursor is not reset.
    while (ds.next()) {
      items.add(ds.getCurrentRow());
    }
  }

  @Override
  public void clear() {
    reset();
    this.items.clear();
    if (this.rowTags != null)
      this.rowTags.clear();
  }

  @Override
  public JSONArray remove(int index) {
    reset();
    // Drops only the tag map stored under index; tag maps of other positions keep their keys.
    if (this.rowTags != null) {
      if (this.rowTags.containsKey(index))
        this.rowTags.remove(index);
    }
    return this.items.remove(index);
  }

  @Override
  public void remove() {
    // Steps the cursor back after removing its row, so the next call to next lands on the row that
    // followed. row stays null until then.
    if (cursor >= 0) {
      items.remove(cursor);
      cursor--; // 让游标停留在相同位置上
      row = null;
    }
  }

  public static void main(String[] args) throws JSONException {
    // Prints "Rock,27" for the one sample row.
    JsonDataSet ds = new JsonDataSet("[['name','age'],['Rock',27]]");
    while (ds.next()) {
      System.out.println(ds.getString("name") + "," + ds.getString("age"));
    }
  }

  @Override
  public JsonDataSet reverse() {
  	// Refused while any tags exist, because tags are keyed by position and would then belong to
  	// different rows.
  	if (this.rowTags != null && this.rowTags.size() > 0)
  		throw new UnsupportedOperationException();
  	
  	reset();
  	if (this.items != null)
  		Collections.reverse(this.items);
  	
  	return this;
  }

  @Override
  public void reset() {
    this.cursor = -1;
  }

  @Override
  public JSONArray row(int position) {
    return this.items.get(position);
  }

  @Override
  public String getId(int rowIndex) {
    JSONArray r = row(rowIndex);
    Integer idx = columns.get(ID_NAME);
    if (idx == null)
      throw new RuntimeException("id column is not contained in this row.");
    // A JSONException while reading the cell is reported the same way as a missing id column.
    try {
      return r.getString(idx);
    } catch (JSONException e) {
      throw new RuntimeException("id column is not contained in this row.");
    }
  }

  @Override
  public String getId() {
    Integer idx = columns.get(ID_NAME);
    if (idx == null)
      throw new RuntimeException("id column is not contained in this row.");
    try {
      return this.row.getString(idx);
    } catch (JSONException e) {
      throw new RuntimeException("id column is not contained in this row.");
    }
  }

  @Override
  public void insert(int index, JSONArray row) {
    // reset is needed because an insert shifts positions, which would otherwise move the cursor
    // onto a different row.
    items.add(index, row);
    reset();
  }

  @Override
  public void add(JSONArray row) {
    items.add(row);
    reset();
  }

  @Override
  public String get(int pos, String name) {
    JSONArray row = items.get(pos);
    Object o = row.opt(columns.get(name));
    // Unlike get(pos, name, def), only a missing cell gives "", so a stored JSON null comes back
    // as its text.
    return o == null ? "" : o.toString();
  }

  @Override
  public void modify(String name, Object v) {
    try {
      this.row.put(columns.get(name), v);
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void modify(int pos, String name, Object v) {
    JSONArray arr = items.get(pos);
    try {
      arr.put(columns.get(name), v);
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public boolean hasColumn(String name) {
    return columns.containsKey(name);
  }

  @Override
  public void remove(JSONArray row) {
    // A row not in the set gives -1, which remove(int) hands to items.remove and fails with an
    // index error.
    int pos = this.items.indexOf(row);
    remove(pos);
  }

  @Override
  public Pagenation<JSONArray> toPagenation() {
    // The third argument is the row count but at least 10: 3 rows give 10, 25 rows give 25.
    return new Pagenation<JSONArray>(1, 1, Math.max(10, getCount()), this);
  }

  @Override
  public void add(MemoryDataSet<JSONArray> set) {
    while (set.next()) {
      add(set.getCurrentRow());
    }
  }

  @Override
  public int indexOf(String colName, Object colVal) {
    for (int i = 0, len = this.items.size(); i < len; i++) {
      // Compares the cell's text with colVal by equals, so colVal must be a String to match: an
      // Integer 5 never equals "5". A missing cell reads as "".
      String v = get(i, colName);
      if (v == colVal || (v != null && v.equals(colVal)))
        return i;
    }
    return -1;
  }

  public void saveTag(int pos, String k, Object v) {
    ensureRowTags();
    HashMap<String, Object> tags = this.rowTags.get(pos);
    if (tags == null) {
      tags = new HashMap<String, Object>(8);
      this.rowTags.put(pos, tags);
    }
    // A null value deletes the key and discards the map once it is empty, so getTag then falls
    // back to def.
    if (v == null) {
      tags.remove(k);
      if (tags.size() == 0) // 移除空的标签表
        this.rowTags.remove(pos);
    } else {
      tags.put(k, v);
    }
  }

  public Object getTag(int pos, String k, Object def) {
    // def is returned when the position has no tag map or the key is absent; saveTag never stores
    // a null value.
    if (this.rowTags != null && this.rowTags.containsKey(pos)) {
      Object v = this.rowTags.get(pos).get(k);
      if (v != null)
        return v;
    }
    return def;
  }

  @Override
  public Map<String, String> toRowMap() {
    // Reads the cursor row through get(col), so next must have set row first. With no rows the
    // result is the immutable Collections.emptyMap().
    Map<String, String> map;
    if (getCount() > 0) {
      map = new HashMap<String, String>();
      Set<String> keys = this.columns.keySet();
      for (String col : keys) {
        map.put(col, get(col));
      }
    } else {
      map = Collections.emptyMap();
    }
    return map;
  }

	@Override
	public void shuffle() {
		// Reorders items in place without calling reset, so the cursor keeps its index into the
		// new order.
		Collections.shuffle(this.items);
	}

	@Override
	public void sort(Comparator<JSONArray> c) {
		// The comparator receives whole row arrays; as with shuffle, the cursor is not reset.
		Collections.sort(this.items, c);
	}
}

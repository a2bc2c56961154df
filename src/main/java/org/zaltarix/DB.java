/*
 * Opens the app's one SQLite file and gives the rest of the library row-level access to it. The
 * only table it creates is bg_cfg; callers create their own tables through getWritableDatabase.
 * insert, modify and remove take a table name and plain maps or ids, and values turns every map
 * value into text before it reaches SQLite. singleQuery hands back an open Cursor, and SqlSet
 * always passes it to closeQuery in a finally block, even when the query itself throws.
 */
package org.zaltarix;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Map;

/**
 * 应用的SQLite数据库。每个表以整数列id为主键。
 */
public class DB extends SQLiteOpenHelper {

  public DB(Context context, String name) {
    // Schema version 1 and no cursor factory. A null name, as the tests pass, gives
    // SQLiteOpenHelper an in-memory database, so each new DB starts empty apart from bg_cfg.
    super(context, name, null, 1);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // The client settings that Config keeps.
    db.execSQL("CREATE TABLE bg_cfg (id INTEGER PRIMARY KEY AUTOINCREMENT, k TEXT, v TEXT)");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  }

  /**
   * @return the new row's id
   */
  public String insert(String table, Map<?, ?> map) {
    // insertOrThrow throws on a failed insert instead of returning -1, so the result is always a
    // real rowid, given back as text such as "4".
    return String.valueOf(getWritableDatabase().insertOrThrow(table, null, values(map)));
  }

  /**
   * Updates the row whose id is the map's "id".
   */
  public void modify(String table, Map<?, ?> map) {
    // The "id" entry is also written back as a column value, so it must be a real column. A
    // missing id turns into the text "null" here, which matches no row, so nothing is updated.
    getWritableDatabase().update(table, values(map), "id=?", new String[] { String.valueOf(map.get("id")) });
  }

  public void remove(String table, String id) {
    getWritableDatabase().delete(table, "id=?", new String[] { id });
  }

  public Cursor singleQuery(String sql) {
    // The caller owns the returned Cursor and must pass it to closeQuery.
    return getReadableDatabase().rawQuery(sql, null);
  }

  public void closeQuery(Cursor cursor) {
    if (cursor != null)
      cursor.close();
  }

  /**
   * Keys go through toString, so a null key throws. Non-null values are stored as text, e.g. 27
   * becomes "27", and null stays a SQL NULL.
   */
  private static ContentValues values(Map<?, ?> map) {
    ContentValues cv = new ContentValues();
    for (Map.Entry<?, ?> e : map.entrySet()) {
      Object v = e.getValue();
      cv.put(e.getKey().toString(), v == null ? null : v.toString());
    }
    return cv;
  }
}

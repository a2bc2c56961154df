/*
 * Exercises SqlTable and SqlSet against an in-memory DB with a user table of three rows. The tests
 * cover queries with ? params and row limits, staged inserts, updates and deletes that save
 * applies, loading whole tables, and a subclass that indexes rows by the name column. After each
 * change the database is checked again through fresh queries, so the tests show what actually
 * reached SQLite, not only what is held in memory.
 */
package org.zaltarix;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 5-8: SqlTable and SqlSet on the app's database, through DB and Util. */
@RunWith(RobolectricTestRunner.class)
public class SqlTableTest {
  private DB db;

  @Before
  public void setUp() {
    db = new DB(RuntimeEnvironment.getApplication(), null);
    Util.init(db, null);
    // The user table is created after DB.onCreate, so bg_cfg exists as well.
    db.getWritableDatabase().execSQL("CREATE TABLE user (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, age INTEGER)");
    // Ages equal name lengths: Rock 4, Ann 3, Bo 2, with ids 1 to 3.
    for (String n : new String[] { "Rock", "Ann", "Bo" })
      db.insert("user", Map.of("name", n, "age", n.length()));
  }

  private static String names(String sql) {
    StringBuilder sb = new StringBuilder();
    for (SqlSet s = SqlTable.q(sql); s.next();)
      sb.append(s.getString("name")).append(s.get("age"));
    return sb.toString();
  }

  @Test
  public void queriesTheDatabase() {
    assertEquals("Rock4Ann3Bo2", names("SELECT * FROM user ORDER BY id"));
    assertEquals(2, SqlTable.q("SELECT * FROM user WHERE age > ? AND name <> ?", 2, "x").getCount());
    // With no ? to fill, the lone 2 bounds the rows, as in resultsPastMaxRsRaise. Two matching
    // rows fit under it.
    assertEquals(2, SqlTable.q("SELECT * FROM user WHERE age > 2", 2).getCount());
    assertEquals("Ann", SqlTable.getRow("SELECT * FROM user WHERE id=?", 2).getString("name"));
    assertEquals("Bo", SqlTable.getRow("SELECT * FROM user WHERE id=3").getString("name"));
    // No match gives null rather than an empty set.
    assertNull(SqlTable.getRow("SELECT * FROM user WHERE id=?", 9));
    assertEquals("Ann", SqlTable.getDBRow(db, "SELECT * FROM user WHERE name=?", "Ann").getString("name"));
    assertNull(SqlTable.getDBRow(db, "SELECT * FROM user WHERE id=9"));
    assertEquals(3, SqlTable.dbq(db, "SELECT * FROM user").getCount());

    SqlTable j = SqlTable.queryAll("SELECT u.id, u.name, v.id FROM user u JOIN user v ON v.id = u.id + 1");
    assertTrue(j.next());
    assertEquals("2", j.getString("id"));
    // newRow has one cell per result column, so both id columns count.
    assertEquals(3, j.newRow().length);

    db.insert("user", Map.of("name", "O'Neil ?", "age", 7));
    // The value holds a quote and a ?. It is escaped as a literal and not taken as another
    // placeholder.
    assertEquals(1, SqlTable.q("SELECT * FROM user WHERE name=? AND age=?", "O'Neil ?", 7).getCount());
  }

  @Test
  public void resultsPastMaxRsRaise() {
    try {
      // Three rows exceed a limit of 2.
      SqlTable.q("SELECT * FROM user", 2);
      fail();
    } catch (RuntimeException e) {
      assertEquals("Max result size accured @2", e.getMessage());
    }
    try {
      // No table can be taken from "SELECT 1", so queryAll-style loading refuses it.
      SqlTable.q("SELECT 1");
      fail();
    } catch (IllegalArgumentException e) {
      // no table name
    }
  }

  @Test
  public void insertsUpdatesAndDeletesThroughSave() {
    SqlTable t = SqlTable.queryAll("SELECT * FROM user ORDER BY id");
    assertEquals("user", t.getTableName());
    // The new row becomes the current row, so set without a row argument writes into it.
    String[] r = t.newRow();
    t.set("name", "Cy");
    t.set("age", 9);
    assertTrue(t.isNew(r));
    assertTrue(t.isNew(3));
    t.set(1, "age", 40);
    assertTrue(t.isModified(1));
    assertTrue(t.isModified());
    t.remove("2");
    try {
      // next is refused while a delete is pending.
      t.next();
      fail();
    } catch (IllegalStateException e) {
      // a delete is pending
    }
    // One result per pending change: "1" for the update, null for the delete and "4" for the
    // insert.
    assertArrayEquals(new Object[] { "1", null, "4" }, t.save());
    assertFalse(t.isModified());
    assertEquals("Rock40Bo2Cy9", names("SELECT * FROM user ORDER BY id"));
    // After save the new row holds its database id.
    assertEquals("4", t.getCurrentRow()[0]);

    Map<String, Object> m = new HashMap<String, Object>();
    m.put("name", "Di");
    m.put("x", "not a column");
    // Keys that are not columns, like x, are dropped. save(row) returns the new id.
    assertEquals("5", t.save(t.addRow(m)));
    m = new HashMap<String, Object>();
    m.put("id", "5");
    m.put("age", 50);
    t.modifyRow(m);
    assertTrue(t.isModified("5"));
    assertEquals("5", t.save("5"));
    t.moveTo("1");
    t.set("name", "Roc");
    assertEquals("1", t.saveCurrent());
    t.moveTo("3");
    t.removeCurrent();
    // A row marked for removal, once saved, returns its id. removeAtonce deletes without waiting
    // for save.
    assertEquals("3", t.saveCurrent());
    t.removeAtonce("4");
    t.newRow();
    // A new row with no values set saves as null and is not kept, so two rows remain.
    assertArrayEquals(new Object[] { null }, t.save());
    assertEquals(2, t.getCount());
    assertEquals("Roc40Di50", names("SELECT * FROM user ORDER BY id"));
  }

  @Test
  public void loadsWholeTables() {
    // false loads only the columns, so there are no rows but newRow still knows all three columns.
    SqlTable schema = new SqlTable("user", false);
    assertEquals(0, schema.getCount());
    assertEquals(3, schema.newRow().length);

    SqlTable t = new SqlTable("user", true);
    assertEquals(3, t.getCount());
    assertTrue(t.moveTo(2));
    assertEquals("Ann", t.getString("name"));
    // moveTo out of range returns false and leaves no current row.
    assertFalse(t.moveTo(0));
    assertFalse(t.moveTo(4));
    assertNull(t.getCurrentRow());
    assertTrue(t.moveTo("3"));
    assertEquals("Bo", t.get("name"));
    assertFalse(t.moveTo("9"));
    assertEquals("Rock", t.get("1", "name"));
    assertEquals("4", t.get("1", "age", "-"));
    assertEquals(4, t.getInt("1", "age"));
    assertEquals(3f, t.getFloat(2, "age"), 0);
    assertEquals("Ann", t.getColValById(2, "name", "-"));
    assertEquals("-", t.getColValById(9, "name", "-"));
    assertTrue(t.contains("1"));
    assertFalse(t.contains("9"));
    try {
      t.get("9", "name");
      fail();
    } catch (NullPointerException e) {
      // Reading an unknown id throws with the id, the column and the table in the message.
      assertEquals("No row data for id:9, name:name in table user", e.getMessage());
    }

    db.insert("user", Map.of("name", "Cy"));
    // A NULL age cell falls back to the default.
    assertEquals("-", new SqlTable("user", true).get("4", "age", "-"));
    t.remove("1");
    t.newRow();
    // reload drops the pending delete and the new row, and rereads all four database rows.
    t.reload();
    assertFalse(t.isModified());
    assertEquals(4, t.getCount());
    t.reverse().next();
    assertEquals("Cy", t.getString("name"));
  }

  @Test
  public void keysRowsByAColumn() {
    // Rows are also indexed by their name value. contains and moveTo take a name here, not an id.
    SqlTable.ColumnKeyableDataTable t = new SqlTable.ColumnKeyableDataTable("user", "name", true);
    assertTrue(t.next());
    assertEquals("Rock", t.getString("name"));
    assertEquals("2", t.getIdByKey("Ann"));
    assertEquals("Ann", t.getRowByKey("Ann")[1]);
    assertEquals("2", t.getColValByKey("Bo", "age", "-"));
    assertEquals("-", t.getColValByKey("Cy", "age", "-"));
    assertNull(t.getIdByKey("Cy"));
    assertTrue(t.moveTo("Rock"));
    assertEquals("4", t.getString("age"));
    assertTrue(t.contains("Ann"));
    assertFalse(t.contains("2"));

    // Renaming through set or modifyRow moves the index to the new name, so the old name finds
    // nothing.
    t.set("2", "name", "Anna");
    assertNull(t.getRowByKey("Ann"));
    assertEquals("2", t.getIdByKey("Anna"));
    t.modifyRow(Map.<String, Object>of("id", "3", "name", "Bob"));
    assertNull(t.getRowByKey("Bo"));
    t.removeBy("Bob");
    assertFalse(t.contains("Bob"));
    assertNull(t.remove("9"));
    t.save();
    // remove(0) takes Rock out of memory only. No save follows, so the database keeps Rock while
    // Bob's delete and Anna's rename were saved.
    t.remove(0);
    assertFalse(t.contains("Rock"));
    t.reverse();
    assertEquals("Anna", t.next() ? t.getString("name") : "");
    assertEquals("Rock4Anna3", names("SELECT * FROM user ORDER BY id"));

    // The query form takes the DB, SQL, key column and a limit of 10. A saved new row is indexed
    // by its name at once.
    SqlTable.ColumnKeyableDataTable q = new SqlTable.ColumnKeyableDataTable(db, "SELECT * FROM user", "name", 10);
    assertEquals("1", q.getIdByKey("Rock"));
    q.newRow();
    q.set("name", "Ed");
    q.save();
    assertEquals("4", q.getIdByKey("Ed"));
  }
}

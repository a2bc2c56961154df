/*
 * Exercises JsonDataSet over one small table: reading by cursor and by position, typed and date
 * getters, editing and reordering rows, tags, paging, and the debug output. The first row of every
 * JSON array is the column header, and the later rows hold a mix of numbers and text. A fresh set
 * is built for each test through table(), so no test sees another test's edits.
 */
package org.zaltarix;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1-4: JsonDataSet, MemoryDataSet and Pagenation. */
@RunWith(RobolectricTestRunner.class)
public class DataSetTest {
  /**
   * Row 2 holds text where row 1 holds numbers ('31', 'no'), an empty date and 0 ms, which covers
   * the fallback paths.
   */
  private static final String TABLE = "[['id','name','age','on','at','ms'],"
      + "[1,'Rock',27,1,'2024-03-05 10:20:30',129600000],[2,'Ann','31','no','',0]]";

  private static JsonDataSet table() throws Exception {
    return new JsonDataSet(TABLE);
  }

  private static String names(JsonDataSet ds) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < ds.getCount(); i++)
      sb.append(ds.get(i, "name"));
    return sb.toString();
  }

  @Test
  public void readsRowsByNameAndByPosition() throws Exception {
    JsonDataSet ds = new JsonDataSet(new JSONArray(TABLE));
    assertTrue(ds.next());
    assertEquals("Rock", ds.get("name"));
    assertEquals("Rock", ds.getString("name"));
    assertEquals(27, ds.getInt("age"));
    assertEquals(27f, ds.getFloat("age"), 0);
    assertEquals(27d, ds.getDouble("age"), 0);
    assertEquals(27L, ds.getLong("age"));
    assertTrue(ds.getBoolean("on"));
    assertEquals(27, ds.getObject("age"));
    assertEquals("1", ds.getId());
    assertEquals(Util.DATE_DB_YMDHMS.parse("2024-03-05 10:20:30"), ds.getDate("at"));
    assertEquals("2024-03-05", ds.getDateStr("at"));
    // 129600000 ms is 36 hours after the epoch, which falls on 1970-01-02.
    assertEquals("1970-01-02", ds.getLongDateStr("ms"));
    assertTrue(ds.next());
    // The empty "at" cell falls back to the default, both as text and as an int.
    assertEquals("d", ds.get("at", "d"));
    assertEquals(5, ds.getInt("at", 5));
    // 0 ms gives "" rather than the epoch date, and an empty date cell gives null or "".
    assertEquals("", ds.getLongDateStr("ms"));
    assertNull(ds.getDate("at"));
    assertEquals("", ds.getDateStr("at"));
    assertEquals("", ds.getDateStr(1, "at"));
    assertEquals("", ds.getDateStr(ds.row(1), "at"));
    assertFalse(ds.next());
    ds.reset();
    assertTrue(ds.next());
    assertEquals("Rock", ds.get("name"));

    assertEquals("Ann", ds.get(1, "name"));
    assertEquals(31, ds.getInt(1, "age"));
    assertEquals(7, ds.getInt(1, "at", 7));
    assertEquals("-", ds.get(1, "at", "-"));
    assertEquals(31L, ds.getLong(1, "age"));
    // row and getRow return the same object for a position.
    assertSame(ds.row(1), ds.getRow(1));
    assertEquals("2", ds.getId(1));
    assertEquals(ds.getDate("at"), ds.getDate(0, "at"));
    assertEquals(ds.getDate("at"), ds.getDate(ds.row(0), "at"));
  }

  @Test
  public void readRulesAndErrors() throws Exception {
    JsonDataSet ds = table();
    ds.next();
    // by position any text but "0" and "false" is true; by name only "true" is
    assertTrue(ds.getBoolean(1, "on"));
    ds.modify(1, "on", false);
    assertFalse(ds.getBoolean(1, "on"));
    ds.modify("on", "1");
    assertFalse(ds.getBoolean("on"));
    assertFalse(ds.getBoolean(1, "ms"));
    assertEquals("", ds.getString(1, "at"));
    try {
      ds.getString("none");
      fail();
    } catch (RuntimeException e) {
      assertEquals("No such column `none`.", e.getMessage());
    }
    ds.modify("at", "5 March");
    // Text that does not parse as a date throws, with the column name as the message.
    try {
      ds.getDate("at");
      fail();
    } catch (RuntimeException e) {
      assertEquals("at", e.getMessage());
    }
    try {
      // Every row after the header must itself be an array.
      new JsonDataSet("[['name'],'Rock']");
      fail();
    } catch (RuntimeException e) {
      assertEquals("Unwellformed dataSet data array format.", e.getMessage());
    }
    try {
      // getId needs a column named id.
      new JsonDataSet("[['name'],['Rock']]").getId(0);
      fail();
    } catch (RuntimeException e) {
      assertEquals("id column is not contained in this row.", e.getMessage());
    }
  }

  @Test
  public void editsRows() throws Exception {
    JsonDataSet ds = table();
    // A row shorter than the header is accepted as it is.
    ds.add(new JSONArray("[3,'Bo',5]"));
    ds.insert(0, new JSONArray("[0,'Zed',1]"));
    assertEquals("ZedRockAnnBo", names(ds));
    ds.modify(2, "age", 32);
    assertEquals(32, ds.getInt(2, "age"));
    assertEquals(2, ds.indexOf("name", "Ann"));
    // 27 given as an Integer finds no row, while "27" as text finds Rock.
    assertEquals(-1, ds.indexOf("age", 27));
    assertEquals(1, ds.indexOf("age", "27"));
    assertTrue(ds.hasColumn("ms"));
    assertFalse(ds.hasColumn("none"));

    // remove(index) hands back the removed row, whose first cell is its id.
    assertEquals("0", ds.remove(0).getString(0));
    ds.remove(ds.row(2));
    assertEquals("RockAnn", names(ds));
    ds.next();
    // remove() drops the current row, and the following next lands on the row after it.
    ds.remove();
    assertTrue(ds.next());
    assertEquals("Ann", ds.get("name"));

    ds.add(table());
    JsonDataSet more = table();
    // Both add overloads append all rows of the other set.
    ds.add((MemoryDataSet<JSONArray>) more);
    assertEquals("AnnRockAnnRockAnn", names(ds));
    try {
      // setMetaData refuses while the set holds rows; it is accepted after clear.
      ds.setMetaData(more.getColumns());
      fail();
    } catch (RuntimeException e) {
      assertEquals("Make sure this set is empty before set metadata.", e.getMessage());
    }
    ds.clear();
    assertEquals(0, ds.getCount());
    ds.setMetaData(new JsonDataSet("[['x']]").getColumns());
    assertTrue(ds.hasColumn("x"));
  }

  @Test
  public void reordersAndTagsRows() throws Exception {
    JsonDataSet ds = table();
    ds.add(new JSONArray("[3,'Bo',5]"));
    // reverse changes the set in place and returns it.
    assertEquals("BoAnnRock", names(ds.reverse()));
    ds.sort((a, b) -> a.optString(1).compareTo(b.optString(1)));
    assertEquals("AnnBoRock", names(ds));
    ds.shuffle();
    assertEquals(3, ds.getCount());

    // Tags are stored by position. While any tag exists, reverse throws; clearing the last tag
    // with null allows it again.
    ds.saveTag(1, "seen", true);
    assertEquals(true, ds.getTag(1, "seen", false));
    assertEquals("no", ds.getTag(0, "seen", "no"));
    try {
      ds.reverse();
      fail();
    } catch (UnsupportedOperationException e) {
      // tags are kept by position
    }
    ds.saveTag(1, "seen", null);
    assertEquals(false, ds.getTag(1, "seen", false));
    ds.reverse();
  }

  @Test
  public void pagesAndMapsRows() throws Exception {
    JsonDataSet ds = table();
    // A whole set as one page: current 1, total 1, size 10, even though it holds two rows.
    Pagenation<JSONArray> p = ds.toPagenation();
    assertEquals(1, p.getCurrent());
    assertEquals(1, p.getTotal());
    assertEquals(10, p.getSize());
    assertSame(ds, p.getDataSet());
    ds.next();
    Map<String, String> m = ds.toRowMap();
    assertEquals("Rock", m.get("name"));
    // One entry per header column. After clear there is no current row, and the map is empty.
    assertEquals(6, m.size());
    ds.clear();
    assertTrue(ds.toRowMap().isEmpty());

    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    try {
      JsonDataSet.main(new String[0]);
      table().trace();
    } finally {
      System.setOut(out);
    }
    // main prints "Rock,27". trace prints a header line, then the cursor, the count and the size.
    assertEquals("Rock,27\n----DS------\ncursor:-1\ncount:2\nsize:2\n", buf.toString());
  }
}

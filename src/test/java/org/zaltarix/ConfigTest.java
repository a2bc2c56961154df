/*
 * Exercises Config's settings in bg_cfg: local writes, typed reads with defaults, scoping per id,
 * and merging a server data set with change notices. Each test gets a fresh in-memory DB through
 * Util.init. Settings are checked both through the Config that wrote them and through new Config
 * instances that read bg_cfg again.
 */
package org.zaltarix;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 9 and 10: Config's settings in table bg_cfg. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

  @Before
  public void setUp() {
    // No API base is given because these tests make no requests.
    Util.init(new DB(RuntimeEnvironment.getApplication(), null), null);
  }

  @Test
  public void keepsLocalSettings() {
    Config c = new Config("7");
    // Three writes to "n" keep a single row, and the last value, "6.5", wins.
    c.setCfg("n", 5);
    c.setCfg("n", "6.5");
    c.setCfg("on", "FALSE");
    c.reload();
    assertEquals(1, SqlTable.q("SELECT * FROM bg_cfg WHERE k=?", "n").getCount());
    assertEquals("6.5", c.getString("n"));
    assertEquals(6.5f, c.getFloat("n", 0), 0);
    assertEquals(3, c.getInt("none", 3));
    assertEquals(4L, c.getLong("none", 4));
    assertEquals("", c.getString("none"));
    assertFalse(c.getBoolean("on", true));
    assertTrue(c.getBoolean("none", true));

    // "no" reads as true here, while "FALSE" read as false above.
    c.setCfg("on", "no");
    // A key prefixed "m7." overrides the plain key only for Config "7". Ids "8" and null still see
    // "6.5".
    c.setCfg("m7.n", "9");
    Config again = new Config("7");
    assertTrue(again.getBoolean("on", false));
    assertEquals("9", again.getString("n"));
    assertEquals("6.5", new Config("8").getString("n"));
    assertEquals("6.5", new Config(null).getString("n"));
  }

  @Test
  public void appliesAServerDataSet() throws Exception {
    Config c = new Config("7");
    c.setCfg("a", "1");
    c.setCfg("same", "X");
    List<String> seen = new ArrayList<String>();
    c.addObserver((k, prev, now) -> seen.add(k + ":" + prev + ">" + now));
    // The server set is merged in: the first "a" row wins over the later one, "m8." rows are
    // ignored for id 7, and the empty key is not stored. "same" takes the new case "x" without
    // firing the observer.
    c.setCfg(new JsonDataSet("[['k','v'],['a','2'],['a','3'],['m7.b','x'],['m8.b','y'],"
        + "['same','x'],['e',''],['mode','on'],['','z']]"));
    Collections.sort(seen);
    // Keys are reported without the "m7." prefix, and a key that had no value reports an empty
    // previous value, e.g. "b:>x".
    assertEquals("[a:1>2, b:>x, mode:>on]", seen.toString());
    assertEquals("2", c.getString("a"));
    assertEquals("x", c.getString("b"));
    assertEquals("x", c.getString("same"));
    assertNull(c.getString("", null));
    // a and same are updated in place rather than added again.
    assertEquals(5, SqlTable.q("SELECT * FROM bg_cfg").getCount());
  }
}

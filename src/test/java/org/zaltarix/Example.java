/*
 * Walks the library the way an app would. Init points the DB and API base at a local server, a
 * setting is written and read, and server settings are pulled in through checkUpdate. Then bg_cfg
 * is listed through SqlTable, a JSON data set is iterated, and a notification is posted. It prints
 * what it finds instead of asserting, so it needs a server listening at the given port to show the
 * server's settings.
 */
package org.zaltarix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example: what an app does with the library, against the API stand-in
 * (stubs/ApiServer.java) on this machine, at port -Dport (8765 when not given).
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

  @Test
  public void run() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // The port comes from the system property, or 8765 when it is not set. The DB is file-backed
    // under the name example.db.
    Util.init(new DB(app, "example.db"), "http://127.0.0.1:" + System.getProperty("port", "8765") + "/");

    Config cfg = new Config("7");
    cfg.setCfg("user", "rock");
    System.out.println("user = " + cfg.getString("user"));

    cfg.checkUpdate("1");
    // The settings arrive on a pool thread, so this polls up to 100 × 100 ms until theme appears.
    for (int i = 0; i < 100 && cfg.getString("theme").isEmpty(); i++)
      Thread.sleep(100);
    cfg.reload(); // waits for the rest of the server's settings, which arrive under Config's lock
    System.out.println("from the server: theme = " + cfg.getString("theme") + ", pageSize = "
        + cfg.getInt("pageSize", 10) + ", welcome = " + cfg.getString("welcome"));

    for (SqlSet s = SqlTable.q("SELECT * FROM bg_cfg ORDER BY k"); s.next();)
      System.out.println("bg_cfg: " + s.getString("k") + " = " + s.getString("v"));

    JsonDataSet ds = new JsonDataSet("[['name','age'],['Rock',27],['Ann',31]]");
    while (ds.next())
      System.out.println("data set: " + ds.getString("name") + ", " + ds.getInt("age"));

    Info info = new Info(android.R.drawable.stat_notify_chat, "Settings updated", System.currentTimeMillis());
    info.setInfo(app, "zaltarix", cfg.getString("welcome"), null);
    InfoMgr.getInstance(app).notify(1, info);
    // The Robolectric shadow counts the notifications posted through NotificationManager.
    System.out.println("notifications posted: " + shadowOf(app.getSystemService(NotificationManager.class)).size());
  }
}

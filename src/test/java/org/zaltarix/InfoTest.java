/*
 * Posts a notification built with Info through InfoMgr and checks each field on the Robolectric
 * NotificationManager shadow, then cancels it by id.
 */
package org.zaltarix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 15: Info and InfoMgr. */
@RunWith(RobolectricTestRunner.class)
public class InfoTest {

  @Test
  public void postsAndCancelsANotification() {
    Application app = RuntimeEnvironment.getApplication();
    Info info = new Info(android.R.drawable.stat_notify_chat, "ticker", 5L);
    info.setFlags(Info.GOING);
    info.addFlags(Info.ACANCEL);
    // addFlags ORs ACANCEL into the GOING value that setFlags put there.
    assertEquals(0x12, info.getFlags());
    info.setDefaults(Info.DEFSOUND);
    info.setInfo(app, "title", "text", null);
    InfoMgr mgr = InfoMgr.getInstance(app);
    // The id given here is the key that getNotification and cancel both use.
    mgr.notify(3, info);

    NotificationManager nm = app.getSystemService(NotificationManager.class);
    Notification n = shadowOf(nm).getNotification(3);
    assertEquals("ticker", n.tickerText);
    assertEquals(5L, n.when);
    assertEquals(Info.DEFSOUND, n.defaults);
    assertEquals("title", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    mgr.cancel(3);
    assertNull(shadowOf(nm).getNotification(3));
  }
}

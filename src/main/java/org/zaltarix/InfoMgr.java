/*
 * Keeps one shared instance that wraps the system notification service and posts or cancels
 * notifications on it through reflection. getInstance resolves android.app.NotificationManager and
 * fetches the service from the first context it receives; contexts passed to later calls are not
 * used. cancel and notify each look up their method on first use, cache it, and wrap any failure
 * in a RuntimeException.
 */
package org.zaltarix;

import android.content.Context;

import java.lang.reflect.Method;

public class InfoMgr {
  private static Class<?> sCls;
  private static InfoMgr sInst;
  
  private Method cancelMethod;
  private Method notifyMethod;
  private Object mProxy;
  
  public static InfoMgr getInstance(Context context) {
    if (sInst == null) {
      try {
        sCls = Class.forName("android.app.NotificationManager");
      } catch (ClassNotFoundException e) {
        throw new RuntimeException(e.getMessage());
      }
      sInst = new InfoMgr();
      sInst.mProxy = context.getSystemService("notification");
    }
    return sInst;
  }
  
  public void cancel(int id) {
    if (cancelMethod == null) {
      try {
        cancelMethod = sCls.getMethod("cancel", new Class[] { Integer.TYPE });
      } catch (Exception e) {
        throw new RuntimeException(e.getMessage());
      }
    }
    try {
      cancelMethod.invoke(mProxy, id);
    } catch (Exception e) {
      throw new RuntimeException(e.getMessage());
    }
  }
  
  public void notify(int id, Info notification) {
    if (notifyMethod == null) {
      try {
        // The parameter type comes from Info.getProxyClass, which loads the Notification class
        // even if no Info has been built yet.
        notifyMethod = sCls.getMethod("notify", new Class[] { Integer.TYPE, Info.getProxyClass() });
      } catch (Exception e) {
        throw new RuntimeException(e.getMessage());
      }
    }
    try {
      notifyMethod.invoke(mProxy, id, notification.getProxy());
    } catch (Exception e) {
      throw new RuntimeException(e.getMessage());
    }
  }
}

/*
 * Builds and edits an android.app.Notification through reflection, holding the new object as the
 * proxy. The constructor resolves the Notification class and its (int, CharSequence, long)
 * constructor once into static fields. The setters and getter then reach the object's public flags
 * and defaults fields and its setLatestEventInfo method by name. InfoMgr.notify posts the object
 * returned by getProxy.
 */
package org.zaltarix;

import android.app.PendingIntent;
import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class Info {
  /**
   * Bit masks meant to be OR-ed together, as addFlags does, before being written to the flags or
   * defaults field.
   */
  public static final int DEFSOUND = 0x00000001;
  public static final int GOING = 0x00000002;
  public static final int ACANCEL = 0x00000010;
  public static final int NCLEAR = 0x00000020;
  
  /**
   * Filled by getProxyClass on first use; the instance methods read sCls directly, so they depend
   * on the constructor having run.
   */
  private static Class<?> sCls;
  private static Constructor<?> sConst;
  private Object mProxy;

  public Info(int icon, CharSequence tickerText, long when) {
    Info.getProxyClass();
    try {
      mProxy = sConst.newInstance(icon, tickerText, when);
    } catch (Exception e) {
      throw new RuntimeException(e.getMessage());
    }
  }
  
  public Object getProxy() {
    return mProxy;
  }
  
  public static Class<?> getProxyClass() {
    if (sCls == null) {
      try {
        sCls = Class.forName("android.app.Notification");
        sConst = sCls.getConstructor(Integer.TYPE, CharSequence.class, Long.TYPE);
      } catch (Exception e) {
        throw new RuntimeException(e.getMessage());
      }
    }
    return sCls;
  }
  
  public void setFlags(int flags) {
    try {
      // Errors here are swallowed, while getFlags wraps them in a RuntimeException.
      Field f = sCls.getField("flags");
      f.setInt(mProxy, flags);
    } catch (Exception e) {}
  }
  
  public void addFlags(int flags) {
    // Read-modify-write, so existing bits stay set: flags 0x02 with ACANCEL added become 0x12.
    setFlags(getFlags() | flags);
  }
  
  public int getFlags() {
    try {
      Field f = sCls.getField("flags");
      return f.getInt(mProxy);
    } catch (Exception e) {
      throw new RuntimeException(e.getMessage());
    }
  }
  
  public void setDefaults(int defaults) {
    try {
      Field f = sCls.getField("defaults");
      f.setInt(mProxy, defaults);
    } catch (Exception e) {}
  }
  
  public void setInfo(Context context, CharSequence contentTitle,
      CharSequence contentText, PendingIntent contentIntent) {
    try {
      Method m = sCls.getMethod("setLatestEventInfo",
          new Class[] {Context.class, CharSequence.class, CharSequence.class, PendingIntent.class});
      m.invoke(mProxy, context, contentTitle, contentText, contentIntent);
    } catch (Exception e) {}
  }
}

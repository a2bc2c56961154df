/*
 * Static helpers shared across the library, plus the two values the app supplies once through
 * init. getDB feeds the no-argument and two-argument SqlSet constructors, and apiUrl builds
 * request URLs from the saved base. The URL helpers join key-value pairs into an encoded query and
 * attach it after ? or &. fillSqlParams puts escaped literals in place of each ? before raw SQL
 * runs. The static handler, pool and date format are shared by every caller.
 */
package org.zaltarix;

import android.database.DatabaseUtils;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 工具方法，以及应用启动时交给本库的数据库和API地址。
 */
public class Util {

  /**
   * Pattern for database date-time text, e.g. "2024-03-05 10:20:30".
   */
  public static final SimpleDateFormat DATE_DB_YMDHMS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  /**
   * Posts work to the main thread; the main Looper exists for the life of the process.
   */
  public static final Handler UI_HANDLER = new Handler(Looper.getMainLooper());
  /**
   * Cached pool: it makes a new thread when none is idle and reuses threads that have finished.
   */
  private static final ExecutorService POOL = Executors.newCachedThreadPool();
  private static DB sDB;
  private static String sApiBase;

  /**
   * Called by the app at start.
   *
   * @param db the app's database
   * @param apiBase the API server's base URL, ending with "/"
   */
  public static void init(DB db, String apiBase) {
    // Both values stay null until init runs. getDB, apiUrl and the SqlSet constructors then see
    // null, and apiUrl yields text starting with "null".
    sDB = db;
    sApiBase = apiBase;
  }

  public static DB getDB() {
    return sDB;
  }

  public static String apiUrl(String module, String method) {
    return sApiBase + module + "/" + method;
  }

  public static String normalizeUrl(String u) {
    return u == null ? "" : u;
  }

  /**
   * @param kv keys and values in turn
   * @return "k=v&k2=v2", URL-encoded
   */
  public static String fillUrlParams(Object... kv) throws UnsupportedEncodingException {
    StringBuilder sb = new StringBuilder();
    // Steps through pairs. An odd trailing key has no value and is dropped, e.g. ("a", 1, "b")
    // gives "a=1".
    for (int i = 0; i + 1 < kv.length; i += 2)
      appendParam(sb, kv[i], kv[i + 1]);
    return sb.toString();
  }

  public static String toQueryString(Map<?, ?> m) {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<?, ?> e : m.entrySet())
      appendParam(sb, e.getKey(), e.getValue());
    return sb.toString();
  }

  private static void appendParam(StringBuilder sb, Object k, Object v) {
    if (sb.length() > 0)
      sb.append('&');
    // String.valueOf turns a null key or value into "null". URLEncoder writes a space as + and &
    // as %26, so "a b&c" becomes "a+b%26c".
    sb.append(URLEncoder.encode(String.valueOf(k), StandardCharsets.UTF_8)).append('=')
        .append(URLEncoder.encode(String.valueOf(v), StandardCharsets.UTF_8));
  }

  public static String appendQueryParams(String url, String q) {
    if (isEmpty(q))
      return url;
    // Uses ? when the URL has no query yet and & when it does, e.g. "p?a=1" with "k=v" gives
    // "p?a=1&k=v".
    return url + (url.indexOf('?') < 0 ? '?' : '&') + q;
  }

  public static String appendQueryParams(String url, Map<?, ?> m) {
    return m == null ? url : appendQueryParams(url, toQueryString(m));
  }

  public static ExecutorService getThreadPool() {
    return POOL;
  }

  public static boolean isUIThread() {
    return Looper.myLooper() == Looper.getMainLooper();
  }

  public static String inputStreamToString(InputStream in, String charset) throws IOException {
    // Reads to end of stream into memory and leaves closing the stream to the caller.
    return new String(in.readAllBytes(), charset);
  }

  /**
   * @return true for null or empty text
   */
  public static boolean isEmpty(Object o) {
    // Any object counts by its toString, so a StringBuilder with no text is also empty.
    return o == null || o.toString().length() == 0;
  }

  /**
   * Each ? in sql takes the next value in turn as an escaped SQL literal, e.g. ("k=?", "it's")
   * gives "k='it''s'".
   */
  public static String fillSqlParams(String sql, Object... params) {
    StringBuilder sb = new StringBuilder();
    int p = 0;
    for (int i = 0; i < sql.length(); i++) {
      char c = sql.charAt(i);
      // Each ? is replaced in order. A ? left over once params run out stays as it is, and extra
      // params are ignored. Values are appended, not scanned again, so a ? inside a value, as in
      // "O'Neil ?", stays literal.
      if (c == '?' && p < params.length)
        DatabaseUtils.appendValueToSql(sb, params[p++]);
      else
        sb.append(c);
    }
    return sb.toString();
  }
}

/*
 * Runs the request classes against a JDK HttpServer on a free loopback port. Every request is
 * logged into a queue as "URI X-T-header", and the tests read that queue in the order requests
 * arrive. Most requests get a fixed JSON body, and /device/cfg gets a settings data set. Rec
 * gathers callbacks and the thread they ran on, and its latch lets a test block until a response
 * or an error arrives. Every wait is bounded, so a lost request fails the test instead of hanging
 * it.
 */
package org.zaltarix;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 11-14: AjaxRequest, AjaxResponse and Config.checkUpdate against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AjaxTest {
  /**
   * Seven keys: errno 3 makes the response not ok, rst is the scalar result, and current, total
   * and size are the paging fields. data holds a header row plus two rows, three arrays in all.
   */
  private static final String BODY = "{\"errno\":3,\"msg\":\"bad\",\"rst\":\"42\",\"current\":2,\"total\":30,"
      + "\"size\":10,\"data\":[[\"id\",\"n\"],[1,\"a\"],[2,\"b\"]]}";
  private static final String CFG = "{\"errno\":0,\"data\":[[\"k\",\"v\"],[\"theme\",\"dark\"]]}";
  private HttpServer server;
  private String base;
  /** Each request that arrives: its URI, then its X-T header. */
  private final BlockingQueue<String> arrived = new LinkedBlockingQueue<String>();

  @Before
  public void setUp() throws Exception {
    // Port 0 lets the OS pick a free port, and base is built from the port actually bound.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", x -> {
      String uri = x.getRequestURI().toString();
      // A request without X-T logs "null", which is why most expected entries end in " null".
      arrived.add(uri + " " + x.getRequestHeaders().getFirst("X-T"));
      // Only paths starting with /device/cfg get the settings body; every other path gets BODY.
      byte[] b = (uri.startsWith("/device/cfg") ? CFG : BODY).getBytes(StandardCharsets.UTF_8);
      x.getResponseHeaders().add("X-R", "r");
      x.sendResponseHeaders(200, b.length);
      x.getResponseBody().write(b);
      x.close();
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    // In-memory DB, and base as the API root, so apiUrl-built requests reach this server.
    Util.init(new DB(RuntimeEnvironment.getApplication(), null), base);
    // Clears the device, model and session keys a previous test may have set, so the expected
    // queries carry only _v=20 unless a test sets keys itself.
    AjaxRequest.setKey(null, null);
    AjaxRequest.setSessionKey(null);
  }

  @After
  public void tearDown() {
    server.stop(0);
  }

  /** Records the callbacks and the thread that made them. */
  static class Rec implements AjaxRequest.Callback {
    final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    final CountDownLatch done = new CountDownLatch(1);
    volatile AjaxResponse res;
    volatile Exception err;

    public void onRequestOpen(AjaxRequest req) {
      calls.add("open " + Util.isUIThread());
    }

    public void onResponse(AjaxResponse r) {
      calls.add("response " + Util.isUIThread());
      res = r;
      r.getText();
      done.countDown();
    }

    public void onRequestError(Exception e) {
      calls.add("error");
      err = e;
      done.countDown();
    }

    Rec await() throws InterruptedException {
      // Ten-second bound; assertTrue fails the test if no response or error came.
      assertTrue(done.await(10, TimeUnit.SECONDS));
      return this;
    }
  }

  private String next() throws InterruptedException {
    // Returns null on timeout, so "no request" can be asserted as a null.
    return arrived.poll(10, TimeUnit.SECONDS);
  }

  /**
   * checkMemoryLeak returns normally when nothing is outstanding, giving 0. Otherwise every
   * non-digit is stripped from its message and what remains is read as the count.
   */
  private static int leaks() {
    try {
      AjaxResponse.checkMemoryLeak();
      return 0;
    } catch (RuntimeException e) {
      return Integer.parseInt(e.getMessage().replaceAll("\\D", ""));
    }
  }

  /**
   * Config.checkUpdate keeps the server timestamp it was given. It fetches settings only when that
   * timestamp differs from the stored one: "0" before any check, then "t1".
   */
  @Test
  public void updatesSettingsFromTheServer() throws Exception {
    Config c = new Config("7");
    assertEquals("0", c.getServerLastModified());
    c.checkUpdate("t1");
    assertEquals("t1", c.getServerLastModified());
    assertEquals("/device/cfg?_v=20 null", next());
    // The settings arrive on another thread, so this polls up to 500 × 20 ms, i.e. 10 s, until
    // theme is filled.
    for (int i = 0; i < 500 && c.getString("theme").isEmpty(); i++)
      Thread.sleep(20);
    assertEquals("dark", c.getString("theme"));
    // The same timestamp a second time sends nothing, so the queue stays empty for 300 ms.
    c.checkUpdate("t1");
    assertNull(arrived.poll(300, TimeUnit.MILLISECONDS));
  }

  @Test
  public void sendsGetRequests() throws Exception {
    AjaxRequest.setKey("d1", "7");
    AjaxRequest.setSessionKey("s9");
    Rec r = new Rec();
    AjaxRequest req = AjaxRequest.rpcGet("user", "find", r, "q", "a b&c", "n", 1);
    assertEquals("[open false, response false]", r.await().calls.toString());
    // The caller's pairs come first, in order and encoded, then _v, di, _m and _s from the keys
    // set above. Both callbacks ran off the UI thread.
    assertEquals("/user/find?q=a+b%26c&n=1&_v=20&di=d1&_m=7&_s=s9 null", next());
    assertSame(req, r.res.getRequest());
  }

  @Test
  public void buildsEachFormOfRequest() throws Exception {
    HashMap<String, Object> m = new HashMap<String, Object>();
    m.put("x", "1");
    AjaxRequest.setSessionKey("s");
    AjaxRequest.rpcGet("user", "find", null, m);
    // With only a session key set, the query ends "_v=20&_s=s" and di and _m are absent.
    assertEquals("/user/find?x=1&_v=20&_s=s null", next());
    AjaxRequest.get(base + "p?a=1", null, "k", "v");
    // The URL already has a query, so the new pairs follow an &.
    assertEquals("/p?a=1&k=v&_v=20&_s=s null", next());
    AjaxRequest.get(base + "p", null, (Object[]) null);
    // A null varargs array adds no pairs of its own.
    assertEquals("/p?_v=20&_s=s null", next());

    AjaxRequest req = AjaxRequest.rpcCreate("user", "save", null);
    req.setParam("b", 2);
    req.setParam("gone", 3);
    // Setting a param to null removes it, so "gone" never reaches the query.
    req.setParam("gone", null);
    assertEquals("2", req.getParam("b"));
    req.send("a=1");
    // Text passed to send comes before the params set on the request.
    assertEquals("/user/save?a=1&b=2&_v=20&_s=s null", next());

    req = AjaxRequest.create(base + "q", AjaxRequest.GET, null);
    req.setParam("b", 2);
    Map<String, Object> data = new HashMap<String, Object>();
    data.put("b", 1);
    req.send(data);
    // Only b=2 arrives: the map's b=1 does not appear next to the b set through setParam.
    assertEquals("/q?b=2&_v=20&_s=s null", next());

    AjaxRequest.rpcCreate("h", "t", null).setHeader("X-T", "yes").send(null);
    // The header set before send reaches the server, which shows as the trailing "yes".
    assertEquals("/h/t?_v=20&_s=s yes", next());
  }

  @Test
  public void refusesWhatItCannotSend() throws Exception {
    try {
      // With a body, POST fails at once in the calling thread instead of through a callback.
      AjaxRequest.create(base, AjaxRequest.POST, null).send("a=1");
      fail();
    } catch (UnsupportedOperationException e) {
      // no request bodies
    }
    try {
      AjaxRequest.create(base, "PUT", null).send("a=1");
      fail();
    } catch (RuntimeException e) {
      assertEquals("Unknown method:PUT", e.getMessage());
    }
    try {
      AjaxRequest.create(base, AjaxRequest.GET, null).send(5);
      fail();
    } catch (RuntimeException e) {
      assertEquals("Unknown data type java.lang.Integer", e.getMessage());
    }
    Rec r = new Rec();
    // Lower-case method names are not rejected synchronously: "post" fails through onRequestError,
    // and "delete" fails with an unknown connector message.
    AjaxRequest.create(base, "post", r).send(null);
    assertTrue(r.await().err instanceof UnsupportedOperationException);
    r = new Rec();
    AjaxRequest.create(base, "delete", r).send(null);
    assertEquals("Unknown connector:delete", r.await().err.getMessage());

    int port;
    // Binds a free port and closes it again, so nothing listens there and the connection fails
    // after onRequestOpen.
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    r = new Rec();
    AjaxRequest.get("http://127.0.0.1:" + port + "/", r);
    assertEquals("[open false, error]", r.await().calls.toString());
    assertNotNull(r.err);

    CountDownLatch opened = new CountDownLatch(1);
    // Aborting inside onRequestOpen stops all later callbacks; neither onResponse nor
    // onRequestError counts the latch down within 300 ms.
    r = new Rec() {
      public void onRequestOpen(AjaxRequest req) {
        req.abort();
        opened.countDown();
      }
    };
    AjaxRequest req = AjaxRequest.rpcCreate("a", "b", r);
    req.send(null);
    assertTrue(opened.await(10, TimeUnit.SECONDS));
    assertTrue(req.isAbort());
    assertFalse(r.done.await(300, TimeUnit.MILLISECONDS));
    // abort is also accepted on a request that was never sent.
    req = AjaxRequest.rpcCreate("a", "b", null);
    req.abort();
    assertTrue(req.isAbort());
  }

  /**
   * A UICallback gets both methods on the main thread. An exception thrown in onUIResponse comes
   * back through onUIRequestError as "boom".
   */
  @Test
  public void deliversOnTheUiThread() throws Exception {
    List<String> got = new ArrayList<String>();
    AjaxRequest.rpcGet("a", "b", new AjaxRequest.UICallback() {
      public void onUIResponse(AjaxResponse res) {
        got.add(Util.isUIThread() + " " + res.getErrno());
        throw new IllegalStateException("boom");
      }

      public void onUIRequestError(Exception e) {
        got.add(Util.isUIThread() + " " + e.getMessage());
      }
    });
    for (int i = 0; i < 500 && got.size() < 2; i++) {
      Thread.sleep(20);
      // Robolectric's main looper runs posted tasks only when idled, so each pass idles it after
      // sleeping.
      ShadowLooper.idleMainLooper();
    }
    assertEquals("[true 3, true boom]", got.toString());
  }

  @Test
  public void readsAResponse() throws Exception {
    Rec r = new Rec() {
      public void onRequestOpen(AjaxRequest req) {
        try {
          // getConnector is available during onRequestOpen, so headers can still be added before
          // the request goes out. That is why X-T reads "open".
          req.getConnector().setRequestProperty("X-T", "open");
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    };
    AjaxRequest.rpcGet("a", "b", r);
    AjaxResponse res = r.await().res;
    assertEquals("/a/b?_v=20 open", next());
    assertEquals(200, res.getStatusCode());
    assertEquals("r", res.getHeader("X-R"));
    // BODY is all ASCII, so decoding it as ISO-8859-1 gives back the same text.
    assertEquals(BODY, res.getText("ISO-8859-1"));
    assertFalse(res.isOk());
    assertEquals(3, res.getErrno());
    assertEquals("bad", res.getMsg());
    // getRaw is the parsed top-level object, and BODY has 7 keys.
    assertEquals(7, res.getRaw().length());
    assertEquals(3, res.getDataArray().length());
    // getRow skips the header row and walks the data rows, giving "a", then "b", then null once
    // they are used up.
    assertEquals("a", res.getRow().get("n"));
    assertEquals("b", res.getRow().get("n"));
    assertNull(res.getRow());
    Pagenation<JSONArray> p = res.getPagenation();
    assertEquals(2, p.getCurrent());
    assertEquals(30, p.getTotal());
    assertEquals(10, p.getSize());
    assertSame(res.getDataSet(), p.getDataSet());
    assertEquals("42", res.getDataAsString());
    assertEquals(42, res.getDataAsInt());

    // While res is live, checkMemoryLeak counts it. The second cycle does not lower the count
    // again, and cycle clears the request.
    int n = leaks();
    assertTrue(n > 0);
    res.cycle();
    res.cycle();
    assertEquals(n - 1, leaks());
    assertNull(res.getRequest());
    AjaxRequest req = AjaxRequest.create(base, AjaxRequest.GET, null);
    // obtain brings the outstanding count back to n and binds the new request.
    AjaxResponse again = AjaxResponse.obtain(req);
    assertSame(req, again.getRequest());
    assertEquals(n, leaks());
    again.cycle();
  }
}

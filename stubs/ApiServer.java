/*
 * Stand-in for the app's API server, which can't be had here. It serves the one method that the
 * library names, device/cfg, from a properties file read at each request.
 *
 *   java stubs/ApiServer.java PORT FILE
 */
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class ApiServer {

  public static void main(String[] args) throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.createContext("/", x -> {
      String path = x.getRequestURI().getPath();
      StringBuilder sb = new StringBuilder();
      if (path.equals("/device/cfg")) {
        Properties p = new Properties();
        try (Reader r = new FileReader(args[1], StandardCharsets.UTF_8)) {
          p.load(r);
        }
        sb.append("{\"errno\":0,\"data\":[[\"k\",\"v\"]");
        for (String k : p.stringPropertyNames())
          sb.append(",[").append(quote(k)).append(',').append(quote(p.getProperty(k))).append(']');
        sb.append("]}");
      } else {
        sb.append("{\"errno\":404,\"msg\":").append(quote("No such method: " + path)).append('}');
      }
      byte[] body = sb.toString().getBytes(StandardCharsets.UTF_8);
      x.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
      x.sendResponseHeaders(200, body.length);
      x.getResponseBody().write(body);
      x.close();
    });
    server.start();
    System.out.println("API stand-in on http://127.0.0.1:" + args[0] + "/");
  }

  private static String quote(String s) {
    StringBuilder sb = new StringBuilder("\"");
    for (char c : s.toCharArray()) {
      if (c == '"' || c == '\\')
        sb.append('\\').append(c);
      else if (c < 0x20)
        sb.append(String.format("\\u%04x", (int) c));
      else
        sb.append(c);
    }
    return sb.append('"').toString();
  }
}

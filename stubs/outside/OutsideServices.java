/*
 * Stand-in for the three outside services the app posts to, none of which can be reached here:
 * Deepgram's speech-to-text (https://api.deepgram.com/v1/listen), Gemini's generateContent
 * (https://generativelanguage.googleapis.com) and the report server (https://rounds-report.example).
 * One local HTTP server answers the requests the app sends, in the shapes the app reads, computed
 * from each request: an audio body that is UTF-8 text is transcribed as that text (other audio as
 * an empty transcript), a missing or empty key is refused with 401, and the report server answers
 * with what it received. install() also routes https URLs of those hosts to it through a
 * java.net.URL handler factory, so the app's code runs unchanged; any other https host is not
 * reachable here and fails as such.
 */
package outside;

import com.elrorel.sync.Json;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

public final class OutsideServices {

  static final String DEEPGRAM = "api.deepgram.com";
  static final String GEMINI = "generativelanguage.googleapis.com";
  static final String REPORT = "rounds-report.example";

  private static HttpServer server;
  /** Where the routed hosts go; the URL factory can be set once per JVM, so it reads this. */
  private static volatile int port;

  private OutsideServices() {}

  /** Starts the server once and routes the three hosts to it. */
  public static synchronized void install() throws IOException {
    if (server != null) return;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 16);
    server.createContext("/" + DEEPGRAM + "/", new HttpHandler() {
      @Override public void handle(HttpExchange x) throws IOException {
        String auth = x.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Token ") || auth.substring(6).trim().isEmpty()) {
          answer(x, 401, Json.map("err_code", "INVALID_AUTH", "err_msg", "Invalid credentials."));
          return;
        }
        Map<String, Object> alt = Json.map("transcript", transcript(body(x)), "confidence", 1.0);
        List<Object> channels = Arrays.<Object>asList(Json.map("alternatives", Arrays.<Object>asList(alt)));
        answer(x, 200, Json.map("results", Json.map("channels", channels)));
      }
    });
    server.createContext("/" + GEMINI + "/", new HttpHandler() {
      @Override public void handle(HttpExchange x) throws IOException {
        String query = x.getRequestURI().getRawQuery();
        String key = query == null || !query.startsWith("key=") ? "" : query.substring(4);
        if (key.isEmpty()) {
          answer(x, 401, Json.map("error", Json.map("code", 401, "message", "API key not valid.")));
          return;
        }
        StringBuilder text = new StringBuilder();
        try {
          Map<String, Object> req = Json.object(new String(body(x), StandardCharsets.UTF_8));
          for (Object content : (List<?>) req.get("contents")) {
            for (Object part : (List<?>) ((Map<?, ?>) content).get("parts")) {
              Object inline = ((Map<?, ?>) part).get("inline_data");
              if (inline instanceof Map) {
                text.append(transcript(Base64.getDecoder().decode(String.valueOf(((Map<?, ?>) inline).get("data")))));
              }
            }
          }
        } catch (RuntimeException e) {
          answer(x, 400, Json.map("error", Json.map("code", 400, "message", "Invalid JSON payload.")));
          return;
        }
        Map<String, Object> content = Json.map("parts", Arrays.<Object>asList(Json.map("text", text.toString())),
            "role", "model");
        answer(x, 200, Json.map("candidates", Arrays.<Object>asList(Json.map("content", content))));
      }
    });
    server.createContext("/" + REPORT + "/", new HttpHandler() {
      @Override public void handle(HttpExchange x) throws IOException {
        send(x, 200, body(x));
      }
    });
    server.start();
    port = server.getAddress().getPort();
    try {
      URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
        @Override public URLStreamHandler createURLStreamHandler(String protocol) {
          return "https".equals(protocol) ? new Route() : null;
        }
      });
    } catch (Error alreadySet) {
      // An earlier install in this JVM set it; it reads the new port.
    }
  }

  /** Sends the three hosts to the local server. */
  private static final class Route extends URLStreamHandler {
    @Override protected URLConnection openConnection(URL u) throws IOException {
      String host = u.getHost();
      if (port == 0 || !(DEEPGRAM.equals(host) || GEMINI.equals(host) || REPORT.equals(host))) {
        throw new IOException(host + " is not reachable here");
      }
      return new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), port, "/" + host + u.getFile())
          .openConnection();
    }
  }

  /** UTF-8 text is its own transcript; audio that is not text gives an empty one. */
  static String transcript(byte[] audio) {
    try {
      return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(audio)).toString();
    } catch (CharacterCodingException e) {
      return "";
    }
  }

  private static byte[] body(HttpExchange x) throws IOException {
    InputStream in = x.getRequestBody();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] b = new byte[8192];
    int n;
    while ((n = in.read(b)) > 0) out.write(b, 0, n);
    return out.toByteArray();
  }

  private static void answer(HttpExchange x, int status, Map<String, Object> json) throws IOException {
    x.getResponseHeaders().set("Content-Type", "application/json");
    send(x, status, Json.write(json).getBytes(StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange x, int status, byte[] body) throws IOException {
    x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    OutputStream os = x.getResponseBody();
    os.write(body);
    os.close();
  }
}

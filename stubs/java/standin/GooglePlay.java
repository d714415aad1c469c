/*
 * Stand-in for Google Play's servers: an HTTP server on the port of PLAY_API serving the APKs of
 * <folder>/<package>/*.apk. /auth swaps an oauth2_ token and an e-mail address for an auth token;
 * /fdfe/delivery?doc=<package> lists the app's files for it (401 for an unknown token, 404 for no app).
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GooglePlay {
  private static final Set<String> tokens = ConcurrentHashMap.newKeySet();

  static String field(String form, String name) {
    for (String p : String.valueOf(form).split("&")) if (p.startsWith(name + "=")) return URLDecoder.decode(p.substring(name.length() + 1), StandardCharsets.UTF_8);
    return "";
  }

  public static HttpServer start(File folder) throws IOException {
    URI api = URI.create(System.getenv("PLAY_API"));
    HttpServer server = HttpServer.create(new InetSocketAddress(api.getHost(), api.getPort()), 0);
    server.createContext("/", x -> {
      String path = x.getRequestURI().getPath(); int code = 404; byte[] body = new byte[0];
      try {
        if (path.equals("/auth")) {
          String f = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), auth = UUID.randomUUID().toString();
          boolean ok = field(f, "Token").startsWith("oauth2_") && field(f, "Email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
          if (ok) tokens.add(auth);
          code = ok ? 200 : 403; body = (ok ? "Auth=" + auth : "Error=BadAuthentication").getBytes();
        } else if (path.equals("/fdfe/delivery")) {
          String pkg = field(x.getRequestURI().getRawQuery(), "doc");
          File[] apks = pkg.matches("[\\w.]+") ? new File(folder, pkg).listFiles((d, n) -> n.endsWith(".apk")) : null;
          if (!tokens.contains(String.valueOf(x.getRequestHeaders().getFirst("Authorization")).replace("GoogleLogin auth=", ""))) code = 401;
          else if (apks != null && apks.length > 0) {
            JSONArray files = new JSONArray();
            for (File a : apks) files.put(new JSONObject().put("name", a.getName()).put("url", api.resolve("/apks/" + pkg + "/" + a.getName())));
            // Google's delivery endpoint answers in protobuf; this one answers JSON of the form
            // {"files":[{"name","url"}]}.
            code = 200; body = new JSONObject().put("files", files).toString().getBytes(StandardCharsets.UTF_8);
          }
        } else if (path.startsWith("/apks/") && !path.contains("..") && new File(folder, path.substring(6)).isFile()) {
          code = 200; body = Files.readAllBytes(new File(folder, path.substring(6)).toPath());
        }
      } catch (Exception e) { code = 500; }
      x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length); x.getResponseBody().write(body); x.close();
    });
    server.start();
    return server;
  }
}

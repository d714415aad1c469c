/*
 * Stand-in for Google Play's servers: a small HTTP server on 127.0.0.1, on the port of the PLAY_API
 * setting, serving the APKs of a folder (<folder>/<package>/*.apk). POST /auth swaps an oauth2_
 * token and an e-mail address for an auth token; GET /fdfe/delivery?doc=<package>, with that auth
 * token, lists the app's files (401 for an unknown token, 404 for no app); GET /apks/... serves them.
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
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GooglePlay {
  private static final Set<String> tokens = ConcurrentHashMap.newKeySet();

  static Map<String, String> form(String s) {
    Map<String, String> m = new HashMap<>();
    if (s != null) for (String p : s.split("&")) { String[] kv = p.split("=", 2); if (kv.length == 2) m.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8)); }
    return m;
  }

  public static HttpServer start(File folder) throws IOException {
    URI api = URI.create(System.getenv("PLAY_API"));
    HttpServer server = HttpServer.create(new InetSocketAddress(api.getHost(), api.getPort()), 0);
    server.createContext("/", x -> {
      String path = x.getRequestURI().getPath(); int code = 404; byte[] body = new byte[0];
      try {
        if (path.equals("/auth")) {
          Map<String, String> f = form(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
          code = 403; body = "Error=BadAuthentication\n".getBytes(StandardCharsets.UTF_8);
          if (f.getOrDefault("Token", "").startsWith("oauth2_") && f.getOrDefault("Email", "").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            String auth = UUID.randomUUID().toString(); tokens.add(auth); code = 200; body = ("Auth=" + auth + "\n").getBytes(StandardCharsets.UTF_8);
          }
        } else if (path.equals("/fdfe/delivery")) {
          String pkg = form(x.getRequestURI().getRawQuery()).getOrDefault("doc", "");
          File[] apks = pkg.matches("[\\w.]+") ? new File(folder, pkg).listFiles((d, n) -> n.endsWith(".apk")) : null;
          if (!tokens.contains(String.valueOf(x.getRequestHeaders().getFirst("Authorization")).replace("GoogleLogin auth=", ""))) code = 401;
          else if (apks != null && apks.length > 0) {
            JSONArray files = new JSONArray();
            for (File a : apks) files.put(new JSONObject().put("name", a.getName()).put("url", api.resolve("/apks/" + pkg + "/" + a.getName())));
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

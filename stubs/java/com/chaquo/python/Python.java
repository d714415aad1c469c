/*
 * Stand-in for Chaquopy's Python, whose Android native library cannot run on a JVM: runs the app's
 * Python modules (src/main/python) in the machine's python3 through stubs/python_bridge.py, one
 * JSON object a line. Java objects handed to Python come back to it as proxies whose calls run here.
 */
package com.chaquo.python;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class Python {
  private static Python instance;
  private final Process process;
  private final AtomicInteger ids = new AtomicInteger();
  private final Map<Integer, CompletableFuture<Object>> waiting = new ConcurrentHashMap<>();
  private final List<Object> objects = new ArrayList<>();

  /** Starts a new interpreter; one started before is ended. */
  public static synchronized void start() {
    if (instance != null) instance.process.destroy();
    try { instance = new Python(); } catch (Exception e) { throw new IllegalStateException(e); }
  }
  public static synchronized Python getInstance() {
    if (instance == null) throw new IllegalStateException("Python is not started");
    return instance;
  }
  public PyObject getModule(String name) { return new PyObject(this, name); }

  private Python() throws Exception {
    process = new ProcessBuilder("python3", "stubs/python_bridge.py", "src/main/python")
        .redirectError(ProcessBuilder.Redirect.INHERIT).start();
    Thread t = new Thread(() -> {
      try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
        for (String line; (line = in.readLine()) != null; ) {
          JSONObject m = new JSONObject(line);
          if (m.has("callback")) new Thread(() -> answer(m)).start();
          else if (m.has("error")) waiting.remove(m.getInt("id")).completeExceptionally(new RuntimeException(m.getString("error")));
          else waiting.remove(m.getInt("id")).complete(m.opt("result"));
        }
      } catch (Exception ignored) {}
      for (CompletableFuture<Object> f : waiting.values()) f.completeExceptionally(new IllegalStateException("Python ended"));
    }, "python-bridge");
    t.setDaemon(true); t.start();
  }

  Object call(String module, String function, Object[] args) {
    int id = ids.incrementAndGet(); CompletableFuture<Object> f = new CompletableFuture<>(); waiting.put(id, f);
    try {
      send(new JSONObject().put("id", id).put("module", module).put("call", function).put("args", wrap(args)));
      Object r = f.get(); return r == JSONObject.NULL ? null : r;
    } catch (ExecutionException e) { throw (RuntimeException) e.getCause(); }
    catch (Exception e) { throw new RuntimeException(e); }
  }

  /** Runs a method that Python called on a Java object, and sends its result or error back. */
  private void answer(JSONObject m) {
    JSONObject reply = new JSONObject();
    try {
      reply.put("reply", m.getInt("callback"));
      Object target; synchronized (objects) { target = objects.get(m.getInt("object")); }
      JSONArray a = m.getJSONArray("args"); Object[] args = new Object[a.length()];
      for (int i = 0; i < args.length; i++) args[i] = a.isNull(i) ? null : a.get(i);
      for (Method method : target.getClass().getMethods())
        if (method.getName().equals(m.getString("method")) && method.getParameterCount() == args.length) {
          try { reply.put("result", wrap(new Object[] {method.invoke(target, args)}).get(0)); }
          catch (InvocationTargetException e) { reply.put("error", String.valueOf(e.getCause())); }
          send(reply); return;
        }
      reply.put("error", "no method " + m.getString("method"));
    } catch (Exception e) { try { reply.put("error", String.valueOf(e)); } catch (Exception ignored) {} }
    send(reply);
  }

  private JSONArray wrap(Object[] args) throws Exception {
    JSONArray a = new JSONArray();
    for (Object o : args) {
      if (o == null) a.put(JSONObject.NULL);
      else if (o instanceof String || o instanceof Number || o instanceof Boolean) a.put(o);
      else synchronized (objects) {
        if (!objects.contains(o)) objects.add(o);
        a.put(new JSONObject().put("java", objects.indexOf(o)));
      }
    }
    return a;
  }

  private synchronized void send(JSONObject m) {
    try { OutputStream o = process.getOutputStream(); o.write((m + "\n").getBytes(StandardCharsets.UTF_8)); o.flush(); }
    catch (Exception e) { throw new IllegalStateException("Python ended", e); }
  }
}

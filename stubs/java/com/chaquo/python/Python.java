/*
 * Stand-in for Chaquopy's Python, whose native library cannot run on a JVM: runs src/main/python in
 * the machine's python3 through stubs/python_bridge.py, JSON lines. Java objects handed to Python
 * reach it as proxies whose calls run here.
 */
package com.chaquo.python;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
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
  /**
   * Chaquopy's getModule imports the module at once and raises PyException if it cannot; this stub
   * checks nothing here, so a missing module fails only at callAttr, as a plain RuntimeException.
   */
  public PyObject getModule(String name) { return new PyObject(this, name, null); }

  private Python() throws Exception {
    process = new ProcessBuilder("python3", "stubs/python_bridge.py", "src/main/python").redirectError(ProcessBuilder.Redirect.INHERIT).start();
    Thread t = new Thread(() -> {
      try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
        for (String line; (line = in.readLine()) != null; ) {
          JSONObject m = new JSONObject(line);
          if (m.has("callback")) new Thread(() -> answer(m)).start();
          else if (m.has("error")) waiting.remove(m.getInt("id")).completeExceptionally(new RuntimeException(m.getString("error")));
          else waiting.remove(m.getInt("id")).complete(m.get("result"));
        }
      } catch (Exception ignored) {}
      waiting.values().forEach(f -> f.completeExceptionally(new IllegalStateException("Python ended")));
    }, "python-bridge");
    t.setDaemon(true); t.start();
  }

  Object call(String module, String function, Object[] args) {
    int id = ids.incrementAndGet(); CompletableFuture<Object> f = new CompletableFuture<>(); waiting.put(id, f);
    List<Object> a = new ArrayList<>(); for (Object o : args) a.add(wrap(o));
    send(Map.of("id", id, "module", module, "call", function, "args", a));
    try { Object r = f.get(); return r == JSONObject.NULL ? null : r; }
    catch (ExecutionException e) { throw (RuntimeException) e.getCause(); }
    catch (InterruptedException e) { throw new RuntimeException(e); }
  }

  /** Runs a method that Python called on a Java object, and sends its result or error back. */
  private void answer(JSONObject m) {
    Map<String, Object> reply = new HashMap<>();
    try {
      reply.put("reply", m.getInt("callback"));
      Object target; synchronized (objects) { target = objects.get(m.getInt("object")); }
      JSONArray a = m.getJSONArray("args"); Object[] args = new Object[a.length()];
      for (int i = 0; i < args.length; i++) args[i] = a.isNull(i) ? null : a.get(i);
      for (Method method : target.getClass().getMethods())
        if (method.getName().equals(m.getString("method")) && method.getParameterCount() == args.length) reply.put("result", wrap(method.invoke(target, args)));
      if (!reply.containsKey("result")) reply.put("error", "no method " + m.getString("method"));
    } catch (InvocationTargetException e) { reply.put("error", String.valueOf(e.getCause())); }
    catch (Exception e) { reply.put("error", String.valueOf(e)); }
    send(reply);
  }

  /**
   * Only null and String pass as values; every other object, boxed numbers and Booleans included,
   * reaches Python as a reference, whereas Chaquopy hands those over as Python numbers and bools.
   */
  private Object wrap(Object o) {
    if (o == null) return JSONObject.NULL;
    if (o instanceof String) return o;
    synchronized (objects) { if (!objects.contains(o)) objects.add(o); return Map.of("java", objects.indexOf(o)); }
  }

  private synchronized void send(Map<String, Object> m) {
    try { process.getOutputStream().write((new JSONObject(m) + "\n").getBytes(StandardCharsets.UTF_8)); process.getOutputStream().flush(); }
    catch (Exception e) { throw new IllegalStateException("Python ended", e); }
  }
}

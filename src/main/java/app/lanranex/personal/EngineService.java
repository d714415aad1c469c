/*
 * Runs the download engine as a foreground service. On creation it shows a notification and holds
 * a partial wake lock for up to an hour. On a background thread it unpacks a bundled zip into app
 * storage and starts the Python android_host module there, publishing the module's returned URL in
 * localUrl or a fixed message in startupError. A main-thread loop runs every 3 seconds and, once
 * localUrl is set, replaces the notification text with the module's status. The module also
 * receives this service object, which exposes requestLogin and mergeAndSign. onDestroy clears the
 * shared state and asks the module to stop.
 */
package app.lanranex.personal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import com.chaquo.python.PyObject;
import com.chaquo.python.Python;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class EngineService extends Service {
  /**
   * This is written by the startup thread and read by others, hence volatile. It is null until the
   * engine starts and again after onDestroy.
   */
  public static volatile String localUrl;
  /**
   * This stays null unless startup threw.
   */
  public static volatile String startupError;
  public static EngineService instance;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private PowerManager.WakeLock wake;

  /**
   * The loop polls on the main looper, but the Python status call runs on its own thread so it
   * cannot block the UI.
   */
  private final Runnable update = new Runnable() {
    @Override public void run() {
      // The loop ends once this object is no longer the current instance.
      if (instance != EngineService.this) return;
      if (localUrl != null) new Thread(() -> {
        try {
          PyObject host = Python.getInstance().getModule("android_host");
          String status = host.callAttr("status_text").toString();
          NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
          // Id 42 matches startForeground, so the status replaces the foreground notification. A
          // failed poll is ignored and the old text stays.
          nm.notify(42, notification(status));
        } catch (Exception ignored) {}
      }).start();
      // The loop reschedules itself even while localUrl is null, so it keeps waiting until startup
      // finishes.
      handler.postDelayed(this, 3000);
    }
  };

  @Override public IBinder onBind(Intent i) { return null; }

  @Override
  public int onStartCommand(Intent i, int f, int s) {
    // With START_NOT_STICKY, the system does not recreate the service after killing it.
    return START_NOT_STICKY;
  }

  @Override
  public void onTimeout(int startId, int fgsType) { stopSelf(); }

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // The channel must exist before startForeground can post to it. Low importance keeps the
    // notification silent.
    nm.createNotificationChannel(new NotificationChannel("engine",
        "دریافت فایل", NotificationManager.IMPORTANCE_LOW));
    startForeground(42, notification("در حال آماده‌سازی موتور دانلود…"));
    PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
    wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "APK Downloader:download");
    // 60 × 60 × 1000 = 3,600,000 ms, so the lock lapses by itself after one hour even if onDestroy
    // never runs.
    wake.acquire(60 * 60 * 1000L);
    new Thread(() -> {
      try {
        File root = new File(getFilesDir(), "pocket"); root.mkdirs();
        try (ZipInputStream zin = new ZipInputStream(getAssets().open("pocket-assets.zip"))) {
          ZipEntry e; byte[] buf = new byte[65536];
          while ((e = zin.getNextEntry()) != null) {
            File out = new File(root, e.getName());
            // Reject entries that would escape the extraction directory
            if (!out.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) throw new IOException("Unsafe asset path");
            if (e.isDirectory()) out.mkdirs(); else {
              // The parent directory is created even when the zip has no directory entry for it.
              out.getParentFile().mkdirs();
              try (FileOutputStream fo = new FileOutputStream(out)) { int r; while ((r = zin.read(buf)) != -1) fo.write(buf, 0, r); }
            }
          }
        }
        PyObject host = Python.getInstance().getModule("android_host");
        // start receives the extraction directory and this service. Its string result becomes
        // localUrl, which switches on status polling.
        localUrl = host.callAttr("start", root.getAbsolutePath(), this).toString();
      } catch (Exception ex) { startupError = "موتور برنامه آماده نشد. برنامه را دوباره باز کن."; }
    }, "PocketEngine").start();
    handler.post(update);
  }

  private Notification notification(String s) {
    Intent open = new Intent(this, MainActivity.class);
    // UPDATE_CURRENT with request code 0 reuses one PendingIntent for every notification update.
    PendingIntent pi = PendingIntent.getActivity(this, 0, open,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    return new Notification.Builder(this, "engine")
        .setContentTitle("APK Downloader").setContentText(s)
        .setSmallIcon(R.drawable.ic_pocket)
        .setContentIntent(pi).setOngoing(true).build();
  }

  public void requestLogin() {
    // The activity start is posted to the main thread, so callers on other threads can use it.
    // Nothing happens when no MainActivity is current.
    new Handler(Looper.getMainLooper()).post(() -> {
      MainActivity current = MainActivity.current;
      if (current != null) current.startActivity(
          new Intent(current, GoogleLoginActivity.class));
    });
  }

  public void mergeAndSign(String in, String out) throws Exception {
    AndroidMerger.mergeAndSign(this, new File(in), new File(out));
  }

  @Override public void onDestroy() {
    // Clearing instance and removing the callback both stop the update loop. The module's stop
    // runs on its own thread so onDestroy does not wait for it.
    instance = null; localUrl = null; handler.removeCallbacks(update);
    new Thread(() -> {
      try { PyObject host = Python.getInstance().getModule("android_host"); host.callAttr("stop"); }
      catch (Exception ignored) {}
    }).start();
    // Release runs only while the lock is held, because the timed lock may already have lapsed.
    if (wake != null && wake.isHeld()) wake.release(); super.onDestroy();
  }
}

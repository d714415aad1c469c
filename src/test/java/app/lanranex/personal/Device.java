package app.lanranex.personal;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.EditText;

import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import standin.AndroidKeyStore;

/**
 * Does the device's part for the tests and the start: it creates the service and the activities
 * that the app starts, stands in for Google's sign-in page (it leaves an oauth2_ cookie, as that
 * page does, and the user types mail) and runs the main looper.
 */
public class Device {
  static ServiceController<EngineService> engine;
  static GoogleLoginActivity login;
  static String mail = "user@gmail.com";

  /** Launches MainActivity as the launcher or a share would, with the engine's state of a new process. */
  static ActivityController<MainActivity> launch(Intent i) {
    AndroidKeyStore.install(); EngineService.localUrl = null; EngineService.startupError = null; engine = null;
    return Robolectric.buildActivity(MainActivity.class, i).setup();
  }

  static void tick() {
    ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    Intent started = app.getNextStartedService();
    if (started != null) engine = (engine != null ? engine : Robolectric.buildService(EngineService.class, started).create()).startCommand(0, 1);
    if (app.getNextStoppedService() != null && engine != null) { engine.destroy(); engine = null; }
    Intent opened = app.getNextStartedActivity();
    if (opened != null && opened.getComponent() != null && opened.getComponent().getClassName().equals(GoogleLoginActivity.class.getName())) {
      login = Robolectric.buildActivity(GoogleLoginActivity.class, opened).setup().get();
      CookieManager.getInstance().setCookie("https://accounts.google.com", "oauth_token=oauth2_" + UUID.randomUUID());
      ((EditText) ((ViewGroup) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1)).setText(mail);
    }
    try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
  }

  /** Runs the device until done holds, for at most about 20 s. */
  static boolean until(BooleanSupplier done) {
    for (int i = 0; i < 1000; i++) { if (done.getAsBoolean()) return true; tick(); }
    return false;
  }
}

/*
 * Static helpers run a simulated device in small steps. launch resets EngineService's statics and
 * builds MainActivity, tick performs one step, and until repeats tick until a condition holds;
 * ready is until with "the engine page is loaded" as the condition. The static fields engine and
 * login carry the service controller and the sign-in activity from one tick to the next, and mail
 * decides what the sign-in form gets. start is a JUnit test of its own that serves the GooglePlay
 * server from a folder and keeps ticking while printing each change.
 */
package app.lanranex.personal;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import standin.AndroidKeyStore;
import standin.GooglePlay;

/**
 * The device's part, for the tests and the start: creates what the app starts, stands in for
 * Google's sign-in page (an oauth2_ cookie, as it leaves, and mail typed) and runs the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class Device {
  /**
   * Controller of the running EngineService, created by tick from a started-service intent,
   * dropped when a stop is seen and cleared by launch.
   */
  static ServiceController<EngineService> engine;
  /**
   * The last GoogleLoginActivity that tick opened, so tests can check that it finished.
   */
  static GoogleLoginActivity login;
  static String mail = "user@gmail.com";

  /**
   * Relies on the WebView being the first child of the activity's content view.
   */
  static WebView web(MainActivity a) { return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0); }
  /**
   * Reads the whole body in one blocking call; a refused connection surfaces as IOException, which
   * callers use to tell that the engine has stopped.
   */
  static byte[] read(String url) throws IOException { try (InputStream in = new URL(url).openStream()) { return in.readAllBytes(); } }
  static String get(String url) throws IOException { return new String(read(url), "UTF-8"); }

  /** Launches MainActivity as the launcher or a share would, with the engine's state of a new process. */
  static ActivityController<MainActivity> launch(Intent i) {
    // install adds the provider only once. The statics outlive a single test, so each launch
    // clears them as a new process would.
    AndroidKeyStore.install(); EngineService.localUrl = null; EngineService.startupError = null; engine = null;
    return Robolectric.buildActivity(MainActivity.class, i).setup();
  }

  /**
   * One step: it handles at most one started service, one stop and one started activity, then
   * gives real and looper time.
   */
  static void tick() {
    ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    Intent started = app.getNextStartedService();
    // The first start intent creates the service; later ones reuse it and only deliver another
    // onStartCommand, each time with flags 0 and start id 1.
    if (started != null) engine = (engine != null ? engine : Robolectric.buildService(EngineService.class, started).create()).startCommand(0, 1);
    // Each poll takes one stop intent from the queue; with no service running, that stop is
    // dropped without effect.
    if (app.getNextStoppedService() != null && engine != null) { engine.destroy(); engine = null; }
    Intent opened = app.getNextStartedActivity();
    // Only an intent for GoogleLoginActivity is acted on; any other started activity is taken from
    // the queue and ignored.
    if (opened != null && opened.getComponent() != null && opened.getComponent().getClassName().equals(GoogleLoginActivity.class.getName())) {
      login = Robolectric.buildActivity(GoogleLoginActivity.class, opened).setup().get();
      // Leaves the kind of cookie the sign-in page would, with a random token that starts with
      // oauth2_ as GooglePlay requires, then types mail into the form's second field.
      CookieManager.getInstance().setCookie("https://accounts.google.com", "oauth_token=oauth2_" + UUID.randomUUID());
      ((EditText) ((ViewGroup) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1)).setText(mail);
    }
    // The engine's threads run on wall-clock time, which the paused looper does not advance, so
    // each step sleeps briefly to let them progress.
    try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
    // Each tick advances the main looper's clock by 100 ms, so delayed messages fire.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
  }

  /** Runs the device until the app's WebView has loaded the engine's page. */
  static ActivityController<MainActivity> ready(ActivityController<MainActivity> c) {
    // The inline loading page gives no loaded URL, so this holds only once loadUrl has been called
    // with the engine's own address.
    assertTrue(until(() -> EngineService.localUrl != null && EngineService.localUrl.equals(shadowOf(web(c.get())).getLastLoadedUrl())));
    return c;
  }

  /** Runs the device until done holds, for at most about 20 s. */
  static boolean until(BooleanSupplier done) {
    // 1000 ticks at 20 ms of sleep each come to about 20 s of wall time, and 1000 × 100 ms to 100
    // s of looper time.
    for (int i = 0; i < 1000; i++) { if (done.getAsBoolean()) return true; tick(); }
    return false;
  }

  /** The start (README): prints the engine's URL, what the app puts into its page, and the toasts. */
  @Test public void start() throws Exception {
    // Settings come from system properties: mail, apps (folder of packages, default "apps"), share
    // (text to share) and minutes (run time, default 60).
    mail = System.getProperty("mail", mail); GooglePlay.start(new File(System.getProperty("apps", "apps")));
    String share = System.getProperty("share"), page = null, script = null; int toasts = 0;
    // With share set, the app starts as a text/plain ACTION_SEND, as when another app shares into
    // it.
    MainActivity main = launch(share == null ? null : new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, share)).get();
    WebView web = web(main);
    // Runs by wall clock: 60000 ms × minutes, so 3,600,000 ms by default, with one tick per pass.
    for (long end = System.currentTimeMillis() + 60000L * Long.getLong("minutes", 60); System.currentTimeMillis() < end; tick()) {
      // Each new URL is printed once, and its finish is reported because the shadow WebView never
      // calls onPageFinished.
      if (shadowOf(web).getLastLoadedUrl() != null && !shadowOf(web).getLastLoadedUrl().equals(page)) {
        page = shadowOf(web).getLastLoadedUrl(); web.getWebViewClient().onPageFinished(web, page);
        System.out.println("Engine page, open it in a browser: " + page);
      }
      // A script is printed only when it differs from the last one printed.
      if (shadowOf(web).getLastEvaluatedJavascript() != null && !shadowOf(web).getLastEvaluatedJavascript().equals(script))
        System.out.println("The app runs in the page: " + (script = shadowOf(web).getLastEvaluatedJavascript()));
      // Compares the toast count with the count already printed, so each new toast appears once.
      if (ShadowToast.shownToastCount() > toasts) { toasts = ShadowToast.shownToastCount(); System.out.println("Toast: " + ShadowToast.getTextOfLatestToast()); }
    }
  }
}

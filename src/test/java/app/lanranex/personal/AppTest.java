/*
 * Tests that drive MainActivity under Robolectric through the Device helpers. launch resets the
 * engine's static state and builds the activity, while ready and until run the main looper and the
 * service until a condition holds. Shadows of the WebView, dialogs, notifications and services
 * then check what the app showed or started. finished and click take the place of a page finishing
 * its load and a tap on a dialog button. Every test starts from its own launch.
 */
package app.lanranex.personal;

import static app.lanranex.personal.Device.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.chaquo.python.Python;

import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
  /**
   * The shadow WebView loads nothing and calls no client callback, so the test reports the finish
   * itself, with the URL last passed to loadUrl.
   */
  static void finished(WebView w) { shadowOf(w).getWebViewClient().onPageFinished(w, shadowOf(w).getLastLoadedUrl()); }
  /**
   * Idling the main looper after the tap lets work the button's handler posted run before the test
   * asserts on it.
   */
  static void click(int button) { ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick(); shadowOf(Looper.getMainLooper()).idle(); }

  @Test public void startShowsLoadingPageThenEnginePage() throws Exception {
    ActivityController<MainActivity> c = launch(null);
    // Before the engine has a URL, the WebView is given inline HTML holding the loading text
    // rather than a URL.
    assertTrue(shadowOf(web(c.get())).getLastLoadData().data.contains("در حال آماده‌سازی"));
    ready(c);
    // The engine page is fetched over real HTTP from localUrl, so its server must already be
    // listening.
    assertTrue(get(EngineService.localUrl).contains("id=\"play-url\""));
  }

  @Test public void startupErrorDialogFinishes() {
    // The error is set after the activity is up, so the one-second idle has to run whatever
    // main-looper work reads it before the dialog is looked up.
    MainActivity a = launch(null).get(); EngineService.startupError = "موتور آماده نشد";
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals("موتور آماده نشد", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    click(AlertDialog.BUTTON_POSITIVE);
    assertTrue(a.isFinishing());
  }

  @Test public void serviceShowsStatusAndStopsEngine() {
    ready(launch(null)); String url = EngineService.localUrl;
    // The expected text comes from the same Python function the service uses, so notification 42
    // must show exactly it.
    String status = Python.getInstance().getModule("android_host").callAttr("status_text").toString();
    NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    // Wrapped in until because the service is only created and started by Device.tick.
    assertTrue(until(() -> status.equals(shadowOf(shadowOf(nm).getNotification(42)).getContentText())));
    engine.destroy();
    // Success here means the connection fails: once the service is destroyed its server stops, and
    // get throws IOException.
    assertTrue(until(() -> { try { get(url); return false; } catch (IOException e) { return true; } }));
  }

  @Test public void sharedTextGoesIntoPlayUrl() {
    // A share intent whose EXTRA_TEXT is a Play link; once the engine page is ready and finished,
    // the app has to fill the page's play-url field.
    ActivityController<MainActivity> c = ready(launch(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=a.b")));
    finished(web(c.get()));
    // The script must assign a quoted value ending in the link's details?id=a.b part to the
    // play-url element.
    assertTrue(shadowOf(web(c.get())).getLastEvaluatedJavascript().matches("document.getElementById\\('play-url'\\).value=\".*details\\?id=a.b\""));
    // A second share reaches the running activity through onNewIntent, and its text is used as
    // given even though it is no link.
    c.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "دومی"));
    finished(web(c.get()));
    assertTrue(shadowOf(web(c.get())).getLastEvaluatedJavascript().endsWith("=\"دومی\""));
  }

  @Test public void pageConfirmAnswersYesAndCancel() {
    // Each JsResult gets an empty listener; only the recorded outcome is checked.
    WebView w = web(launch(null).get()); JsResult yes = new JsResult(r -> {}), no = new JsResult(r -> {});
    shadowOf(w).getWebChromeClient().onJsConfirm(w, "", "وارد می‌شوی؟", yes); click(AlertDialog.BUTTON_POSITIVE);
    shadowOf(w).getWebChromeClient().onJsConfirm(w, "", "وارد می‌شوی؟", no); click(AlertDialog.BUTTON_NEGATIVE);
    // The positive button confirms the first prompt and the negative button cancels the second.
    assertTrue(yes.getResult()); assertTrue(shadowOf(no).wasCancelled());
  }

  @Test public void backStopAndCloseStopsService() {
    MainActivity a = launch(null).get();
    // Back opens a dialog whose neutral button both stops the engine and closes the activity.
    a.onBackPressed(); click(AlertDialog.BUTTON_NEUTRAL);
    // getNextStoppedService returns the intent the app passed to stopService, so its component
    // must name EngineService.
    assertEquals(EngineService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    assertTrue(a.isFinishing());
  }
}

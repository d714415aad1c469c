package app.lanranex.personal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.chaquo.python.Python;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
  static WebView web(MainActivity a) { return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0); }
  static byte[] read(String url) throws IOException { try (InputStream in = new URL(url).openStream()) { return in.readAllBytes(); } }
  static String get(String url) throws IOException { return new String(read(url), "UTF-8"); }
  /** Launches the app and runs the device until the WebView has loaded the engine's page. */
  static ActivityController<MainActivity> started(Intent i) { return loaded(Device.launch(i)); }
  static ActivityController<MainActivity> loaded(ActivityController<MainActivity> c) {
    assertTrue(Device.until(() -> EngineService.localUrl != null && EngineService.localUrl.equals(shadowOf(web(c.get())).getLastLoadedUrl())));
    return c;
  }
  static void finished(WebView w) { shadowOf(w).getWebViewClient().onPageFinished(w, shadowOf(w).getLastLoadedUrl()); }
  static void click(int button) { ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick(); shadowOf(Looper.getMainLooper()).idle(); }

  @Test public void startShowsLoadingPageThenEnginePage() throws Exception {
    ActivityController<MainActivity> c = Device.launch(null);
    assertTrue(shadowOf(web(c.get())).getLastLoadData().data.contains("در حال آماده‌سازی"));
    loaded(c);
    assertTrue(get(EngineService.localUrl).contains("id=\"play-url\""));
  }

  @Test public void startupErrorDialogFinishes() {
    MainActivity a = Device.launch(null).get(); EngineService.startupError = "موتور آماده نشد";
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals("موتور آماده نشد", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    click(DialogInterface.BUTTON_POSITIVE);
    assertTrue(a.isFinishing());
  }

  @Test public void serviceShowsStatusAndStopsEngine() throws Exception {
    started(null); String url = EngineService.localUrl;
    String status = Python.getInstance().getModule("android_host").callAttr("status_text").toString();
    NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    assertTrue(Device.until(() -> status.equals(shadowOf(shadowOf(nm).getNotification(42)).getContentText())));
    Device.engine.destroy();
    assertTrue(Device.until(() -> { try { get(url); return false; } catch (IOException e) { return true; } }));
  }

  @Test public void sharedTextGoesIntoPlayUrl() {
    String link = "https://play.google.com/store/apps/details?id=a.b";
    ActivityController<MainActivity> c = started(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, link));
    finished(web(c.get()));
    assertTrue(shadowOf(web(c.get())).getLastEvaluatedJavascript().matches("document.getElementById\\('play-url'\\).value=\".*id=a.b\""));
    c.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "دومی"));
    finished(web(c.get()));
    assertTrue(shadowOf(web(c.get())).getLastEvaluatedJavascript().endsWith("=\"دومی\""));
  }

  @Test public void pageConfirmAnswersYesAndCancel() {
    MainActivity a = Device.launch(null).get(); JsResult yes = new JsResult(r -> {}), no = new JsResult(r -> {});
    shadowOf(web(a)).getWebChromeClient().onJsConfirm(web(a), "", "وارد می‌شوی؟", yes); click(DialogInterface.BUTTON_POSITIVE);
    shadowOf(web(a)).getWebChromeClient().onJsConfirm(web(a), "", "وارد می‌شوی؟", no); click(DialogInterface.BUTTON_NEGATIVE);
    assertTrue(yes.getResult()); assertTrue(shadowOf(no).wasCancelled());
  }

  @Test public void backStopAndCloseStopsService() {
    MainActivity a = Device.launch(null).get(); shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    a.onBackPressed(); click(DialogInterface.BUTTON_NEUTRAL);
    assertEquals(EngineService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    assertTrue(a.isFinishing());
  }
}

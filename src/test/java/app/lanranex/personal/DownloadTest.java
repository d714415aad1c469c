package app.lanranex.personal;

import static app.lanranex.personal.AppTest.get;
import static app.lanranex.personal.AppTest.started;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.chaquo.python.Python;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.GooglePlay;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
  @Rule public TemporaryFolder apps = new TemporaryFolder();
  HttpServer play; MainActivity main; byte[] apk = new byte[5000];

  @Before public void start() throws Exception {
    new Random().nextBytes(apk); apps.newFolder("org.example.one"); Files.write(apps.getRoot().toPath().resolve("org.example.one/base.apk"), apk);
    play = GooglePlay.start(apps.getRoot()); main = started(null).get();
  }
  @After public void stopPlay() { play.stop(0); }

  /** Asks the engine's page for a job as its form does, and returns the page's answer. */
  static JSONObject post(String path, String form) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(EngineService.localUrl + path).openConnection(); c.setDoOutput(true);
    try (OutputStream o = c.getOutputStream()) { o.write(form.getBytes("UTF-8")); }
    return new JSONObject(new String((c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes(), "UTF-8"));
  }
  /** Starts a job for the package's Play link and runs the device until the job has ended. */
  static JSONObject job(String pkg) throws Exception {
    String id = post("jobs", "url=" + Uri.encode("نگاه کن: https://play.google.com/store/apps/details?id=" + pkg + "&hl=fa")).getString("id");
    JSONObject[] job = new JSONObject[1];
    assertTrue(Device.until(() -> { try {
      JSONArray all = new JSONArray(get(EngineService.localUrl + "jobs"));
      for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getString("id").equals(id)) job[0] = all.getJSONObject(i);
      return !job[0].getString("state").equals("running"); } catch (Exception e) { throw new RuntimeException(e); } }));
    return job[0];
  }
  static void signIn() { assertTrue(Python.getInstance().getModule("android_host").callAttr("login", "user@gmail.com", "oauth2_test").toBoolean()); }

  @Test public void downloadsOneApkAppOnceSignedIn() throws Exception {
    assertTrue(post("jobs", "url=hello").has("error"));
    assertEquals("login", job("org.example.one").getString("state"));
    signIn();
    JSONObject done = job("org.example.one");
    assertEquals("done", done.getString("state")); assertTrue(done.getString("id").matches("[0-9a-f]{32}"));
    assertArrayEquals(apk, AppTest.read(EngineService.localUrl + "files/" + done.getString("id")));
    assertEquals("failed", job("org.example.none").getString("state"));
  }

  @Test public void downloadsSplitAppAsOneSignedApk() throws Exception {
    File app = apps.newFolder("org.example.split"); AndroidMergerTest.apk(app, "base.apk", false); AndroidMergerTest.apk(app, "split_config.fa.apk", true);
    signIn(); JSONObject done = job("org.example.split");
    assertEquals("done", done.getString("state"));
    AndroidMergerTest.signer(new File(Python.getInstance().getModule("android_host").callAttr("file_for_job", done.getString("id")).toString()));
  }

  @Test public void signInThroughGoogleLoginActivity() throws Exception {
    post("login", "");
    assertTrue(Device.until(() -> "حساب متصل شد".equals(ShadowToast.getTextOfLatestToast())));
    assertTrue(Device.login.isFinishing());
    Device.mail = "user@"; post("login", "");
    assertTrue(Device.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("ورود ناموفق بود")));
    Device.mail = "user@gmail.com";
  }

  @Test public void savesFinishedFileThroughDocumentPicker() throws Exception {
    signIn(); String id = job("org.example.one").getString("id");
    shadowOf(AppTest.web(main)).getDownloadListener().onDownloadStart(EngineService.localUrl + "files/" + id, "", "", "", apk.length);
    ShadowActivity.IntentForResult[] picker = new ShadowActivity.IntentForResult[1];
    assertTrue(Device.until(() -> (picker[0] = shadowOf(main).getNextStartedActivityForResult()) != null && picker[0].requestCode == 71));
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker[0].intent.getAction());
    Uri out = Uri.parse("content://documents/org.example.one.apk"); ByteArrayOutputStream saved = new ByteArrayOutputStream();
    shadowOf(main.getContentResolver()).registerOutputStream(out, saved);
    shadowOf(main).receiveResult(picker[0].intent, Activity.RESULT_OK, new Intent().setData(out));
    assertTrue(Device.until(() -> "فایل ذخیره شد".equals(ShadowToast.getTextOfLatestToast())));
    assertArrayEquals(apk, saved.toByteArray());
  }
}

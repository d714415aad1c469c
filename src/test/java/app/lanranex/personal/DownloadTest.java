/*
 * Tests of the engine's job and file HTTP endpoints against the GooglePlay server, which serves
 * APKs from a temporary folder. Setup writes a random 5000-byte org.example.one/app.apk, starts
 * that server and waits until MainActivity shows the engine page; teardown stops the server. post
 * and job talk to the engine as its page would. signIn logs in by calling the Python module
 * directly, and apk builds APKs with aapt so that merged and signed output can be checked with
 * ApkVerifier.
 */
package app.lanranex.personal;

import static app.lanranex.personal.Device.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.android.apksig.ApkVerifier;
import com.chaquo.python.Python;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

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
  /**
   * Its root is handed to GooglePlay, so each subfolder is a package and the .apk files in it are
   * what Play offers.
   */
  @Rule public TemporaryFolder apps = new TemporaryFolder();
  /**
   * Random contents make the byte-for-byte comparisons of downloads meaningful.
   */
  HttpServer play; MainActivity main; byte[] apk = new byte[5000];

  @Before public void start() throws Exception {
    // Single-file downloads are expected back unchanged, so this content need not be a valid APK.
    new Random().nextBytes(apk); Files.write(apps.newFolder("org.example.one").toPath().resolve("app.apk"), apk);
    play = GooglePlay.start(apps.getRoot()); main = ready(launch(null)).get();
  }
  /**
   * GooglePlay binds to the fixed port of PLAY_API, so without stopping it the next test's start
   * could not bind.
   */
  @After public void stopPlay() { play.stop(0); }

  /** Posts a form to the engine's page, as the page does, and returns its answer. */
  static JSONObject post(String path, String form) throws Exception {
    // Paths are appended directly, so this relies on localUrl ending in a slash.
    HttpURLConnection c = (HttpURLConnection) new URL(EngineService.localUrl + path).openConnection(); c.setDoOutput(true);
    try (OutputStream o = c.getOutputStream()) { o.write(form.getBytes("UTF-8")); }
    // For codes of 400 and above getInputStream throws, so the body is read from the error stream;
    // both kinds of body must be JSON, as for url=hello, whose answer has an error key.
    return new JSONObject(new String((c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes(), "UTF-8"));
  }
  /** Starts a job for the app's Play link, in a longer text, and runs the device until the page lists it ended. */
  static JSONObject job(String pkg) throws Exception {
    // The link sits inside a longer text with an extra &hl=fa parameter; Uri.encode keeps the &,
    // spaces and Persian letters from breaking the form field.
    String id = post("jobs", "url=" + Uri.encode("ببین https://play.google.com/store/apps/details?id=" + pkg + "&hl=fa")).getString("id");
    // A one-element array, because the lambda cannot assign to a local variable.
    JSONObject[] job = new JSONObject[1];
    assertTrue(until(() -> { try {
      // Cuts the job's object out of the listing with a regex: from {"id": "<id>" to the first
      // closing brace, so it needs that exact spacing and no nested objects.
      job[0] = new JSONObject(get(EngineService.localUrl + "jobs").replaceAll(".*(\\{\"id\": \"" + id + "\"[^}]*\\}).*", "$1"));
      // Any state other than running ends the wait; the tests expect login and failed among them.
      return !job[0].getString("state").equals("running"); } catch (Exception e) { throw new RuntimeException(e); } }));
    return job[0];
  }
  /**
   * Skips GoogleLoginActivity and calls the Python login directly; the token starts with oauth2_,
   * so GooglePlay will issue an auth token.
   */
  static void signIn() { assertTrue(Python.getInstance().getModule("android_host").callAttr("login", "user@gmail.com", "oauth2_test").toBoolean()); }
  /** Links an APK with aapt, as the store's are; a split also carries an asset. */
  static void apk(File folder, String name) throws Exception {
    // Each APK carries an asset named after its file, so the merged file can show that every
    // part's contents arrived.
    Path work = Files.createTempDirectory("apk"); Files.createDirectory(work.resolve("assets")); Files.writeString(work.resolve("assets/" + name + ".txt"), name);
    Files.writeString(work.resolve("AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"org.example.split\"><uses-sdk android:minSdkVersion=\"26\"/></manifest>");
    // Needs aapt on the PATH and framework-res.apk at this fixed path; the build must exit with 0.
    assertEquals(0, new ProcessBuilder("aapt", "package", "-M", work + "/AndroidManifest.xml", "-A", work + "/assets", "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", folder + "/" + name).inheritIO().start().waitFor());
  }
  static Certificate signer(File apk) throws Exception {
    // Checking from platform 23 makes the verifier test the v1 signature as well; all three
    // schemes are required.
    ApkVerifier.Result r = new ApkVerifier.Builder(apk).setMinCheckedPlatformVersion(23).build().verify();
    assertTrue(r.isVerified() && r.isVerifiedUsingV1Scheme() && r.isVerifiedUsingV2Scheme() && r.isVerifiedUsingV3Scheme());
    return r.getSignerCertificates().get(0);
  }
  /**
   * Asks the Python side where a job's result is stored on disk.
   */
  static File file(JSONObject job) throws Exception { return new File(Python.getInstance().getModule("android_host").callAttr("file_for_job", job.getString("id")).toString()); }

  @Test public void downloadsOneApkAppOnceSignedIn() throws Exception {
    // A text with no Play link is rejected with an error.
    assertTrue(post("jobs", "url=hello").has("error"));
    // Before sign-in, a job for a real package ends in the login state.
    assertEquals("login", job("org.example.one").getString("state"));
    signIn(); JSONObject done = job("org.example.one");
    // Job ids are 32 lowercase hex digits.
    assertTrue(done.getString("id").matches("[0-9a-f]{32}"));
    assertArrayEquals(apk, read(EngineService.localUrl + "files/" + done.getString("id")));
    // No folder exists for org.example.none, so Play answers 404 and the job fails.
    assertEquals("failed", job("org.example.none").getString("state"));
  }

  @Test public void downloadsSplitAppAsOneApkSignedByOneKeystoreKey() throws Exception {
    // Two APKs in one folder, so Play lists a base and a split that must be merged.
    File app = apps.newFolder("org.example.split"); apk(app, "base.apk"); apk(app, "split_config.fa.apk"); signIn();
    // The same app is fetched twice to check that both results carry the same signer.
    File first = file(job("org.example.split")), second = file(job("org.example.split"));
    try (ZipFile z = new ZipFile(first)) { assertNotNull(z.getEntry("assets/base.apk.txt")); assertNotNull(z.getEntry("assets/split_config.fa.apk.txt")); }
    // Opens the keystore that launch installed, where the app's signing key was generated.
    KeyStore ks = KeyStore.getInstance("AndroidKeyStore"); ks.load(null);
    // The merged APK must be signed with the key under the alias pocket-apk-personal-v1.
    assertEquals(ks.getCertificate("pocket-apk-personal-v1"), signer(first));
    // The second merge reuses that key instead of creating a new one.
    assertEquals(signer(first), signer(second));
  }

  @Test public void mergeThatWritesNothingThrowsAndSignsNothing() throws Exception {
    File in = apps.newFile("bundle.apks"), out = new File(apps.getRoot(), "out.apk");
    // The bundle holds no APK, so the merger writes nothing and mergeAndSign must throw
    // IOException.
    try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(in))) { z.putNextEntry(new ZipEntry("readme.txt")); }
    assertThrows(IOException.class, () -> AndroidMerger.mergeAndSign(main, in, out));
    // Neither the output nor the intermediate verified-signed.apk may be left behind.
    assertFalse(out.exists()); assertFalse(new File(apps.getRoot(), "verified-signed.apk").exists());
  }

  @Test public void signInThroughGoogleLoginActivity() throws Exception {
    // An empty form to login makes the app open GoogleLoginActivity, which tick then fills with
    // the cookie and mail.
    post("login", "");
    assertTrue(until(() -> "حساب متصل شد".equals(ShadowToast.getTextOfLatestToast())));
    assertTrue(login.isFinishing());
    // "user@" fails GooglePlay's address check, so this second sign-in must end in the failure
    // toast.
    mail = "user@"; post("login", "");
    assertTrue(until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("ورود ناموفق بود")));
    // mail is static, so it is set back for later tests.
    mail = "user@gmail.com";
  }

  @Test public void savesFinishedFileThroughDocumentPicker() throws Exception {
    signIn(); String id = job("org.example.one").getString("id");
    // Acts as the WebView would when the page links to the finished file.
    shadowOf(web(main)).getDownloadListener().onDownloadStart(EngineService.localUrl + "files/" + id, "", "", "", apk.length);
    ShadowActivity.IntentForResult[] picker = new ShadowActivity.IntentForResult[1];
    // Waits until the app launches a picker with request code 71.
    assertTrue(until(() -> (picker[0] = shadowOf(main).getNextStartedActivityForResult()) != null && picker[0].requestCode == 71));
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker[0].intent.getAction());
    Uri out = Uri.parse("content://documents/org.example.one.apk"); ByteArrayOutputStream saved = new ByteArrayOutputStream();
    // Registers a buffer for the chosen URI, so whatever the app writes there is captured.
    shadowOf(main.getContentResolver()).registerOutputStream(out, saved);
    // Answers the picker with the URI, as if the user had chosen a location.
    shadowOf(main).receiveResult(picker[0].intent, Activity.RESULT_OK, new Intent().setData(out));
    assertTrue(until(() -> "فایل ذخیره شد".equals(ShadowToast.getTextOfLatestToast())));
    assertArrayEquals(apk, saved.toByteArray());
  }
}

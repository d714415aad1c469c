package app.lanranex.personal;

import static org.junit.Assert.*;

import com.android.apksig.ApkVerifier;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AndroidKeyStore;

@RunWith(RobolectricTestRunner.class)
public class AndroidMergerTest {
  @Rule public TemporaryFolder dir = new TemporaryFolder();

  /** Links an APK with aapt, as the store's are; a split also carries an asset. */
  static void apk(File folder, String name, boolean split) throws Exception {
    Path work = Files.createTempDirectory("apk"); Files.createDirectory(work.resolve("assets"));
    Files.writeString(work.resolve("AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"org.example.split\""
        + (split ? " split=\"config.fa\"" : "") + "><uses-sdk android:minSdkVersion=\"26\"/></manifest>");
    if (split) Files.writeString(work.resolve("assets/fa.txt"), "سلام");
    assertEquals(0, new ProcessBuilder("aapt", "package", "-f", "-M", work + "/AndroidManifest.xml", "-A", work + "/assets",
        "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", new File(folder, name).getPath()).inheritIO().start().waitFor());
  }
  File bundle(String... names) throws IOException {
    File b = new File(dir.getRoot(), "bundle.apks");
    try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(b))) {
      for (String n : names) { z.putNextEntry(new ZipEntry(n)); z.write(Files.readAllBytes(new File(dir.getRoot(), n).toPath())); }
    }
    return b;
  }
  static Certificate signer(File apk) throws Exception {
    ApkVerifier.Result r = new ApkVerifier.Builder(apk).setMinCheckedPlatformVersion(23).build().verify();
    assertTrue(r.isVerified() && r.isVerifiedUsingV1Scheme() && r.isVerifiedUsingV2Scheme() && r.isVerifiedUsingV3Scheme());
    return r.getSignerCertificates().get(0);
  }

  @Test public void mergesAndSignsWithOneKeystoreKey() throws Exception {
    AndroidKeyStore.install(); apk(dir.getRoot(), "base.apk", false); apk(dir.getRoot(), "split_config.fa.apk", true);
    File in = bundle("split_config.fa.apk", "base.apk"), out = dir.newFile("out.apk"), again = dir.newFile("again.apk");
    AndroidMerger.mergeAndSign(RuntimeEnvironment.getApplication(), in, out);
    try (ZipFile z = new ZipFile(out)) { assertNotNull(z.getEntry("assets/fa.txt")); }
    KeyStore ks = KeyStore.getInstance("AndroidKeyStore"); ks.load(null);
    assertEquals(ks.getCertificate("pocket-apk-personal-v1"), signer(out));
    AndroidMerger.mergeAndSign(RuntimeEnvironment.getApplication(), in, again);
    assertEquals(signer(out), signer(again));
  }

  @Test public void mergeThatWritesNothingThrowsAndSignsNothing() throws Exception {
    dir.newFile("readme.txt"); File out = new File(dir.getRoot(), "out.apk");
    assertThrows(IOException.class, () -> AndroidMerger.mergeAndSign(RuntimeEnvironment.getApplication(), bundle("readme.txt"), out));
    assertFalse(out.exists()); assertFalse(new File(dir.getRoot(), "verified-signed.apk").exists());
  }
}

/*
 * Merges the input into one APK at the output path by calling a merger library found by class name
 * at runtime, then signs that APK with an RSA key held in the Android keystore and writes the
 * signed bytes back over the output. The steps run in a fixed order: set merger options, run the
 * merge, check that output exists, create the key on first use, sign into a temporary sibling
 * file, verify it, copy it back and delete the temporary file. Any failed step throws, so callers
 * only get a normal return once the output has been signed and verified.
 */
package app.lanranex.personal;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.android.apksig.ApkSigner;
import com.android.apksig.ApkVerifier;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

/** Merges split APKs via reflection and re-signs the result with a key kept in the Android keystore. */
public final class AndroidMerger {
  public static void mergeAndSign(Context c, File in, File out) throws Exception {
    // The merger classes are reached by name, so inputFile and outputFile must exist as public
    // fields, or NoSuchFieldException ends the call.
    Class<?> oc = Class.forName("com.reandroid.apkeditor.merge.MergerOptions");
    Object o = oc.getDeclaredConstructor().newInstance();
    oc.getField("inputFile").set(o, in);
    oc.getField("outputFile").set(o, out);
    // cleanMeta and extractNativeLibs are optional: if the options class lacks the field, the
    // setting is skipped instead of failing. extractNativeLibs is set as the String "true", not a
    // boolean.
    try {
      oc.getField("cleanMeta").setBoolean(o, true);
    } catch (NoSuchFieldException ignored) {}
    try {
      oc.getField("extractNativeLibs").set(o, "true");
    } catch (NoSuchFieldException ignored) {}
    Class<?> mc = Class.forName("com.reandroid.apkeditor.merge.Merger");
    Object m = mc.getConstructor(oc).newInstance(o);
    Method r;
    // runCommand is preferred, and run is the fallback when the class has no runCommand method.
    try {
      r = mc.getMethod("runCommand");
    } catch (NoSuchMethodException ignored) {
      r = mc.getMethod("run");
    }
    try {
      r.invoke(m);
    } catch (InvocationTargetException e) {
      throw new IOException("APK merge failed", e.getCause());
    }
    // The merger can return without writing anything, so a missing or zero-length output stops
    // here, before any signing.
    if (!out.isFile() || out.length() == 0) throw new IOException("No merged APK");
    KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
    ks.load(null);
    String alias = "pocket-apk-personal-v1";
    // The key is generated only when the alias is absent, so later calls reuse the same key and
    // certificate for every APK they sign.
    if (!ks.containsAlias(alias)) {
      KeyPairGenerator g =
          KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
      Calendar exp = Calendar.getInstance();
      exp.add(Calendar.YEAR, 25);
      g.initialize(
          new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
              .setKeySize(2048)
              .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
              .setSignaturePaddings(
                  KeyProperties.SIGNATURE_PADDING_RSA_PKCS1, KeyProperties.SIGNATURE_PADDING_RSA_PSS)
              .setCertificateSubject(new X500Principal("CN=APK Downloader Personal"))
              .setCertificateSerialNumber(BigInteger.ONE)
              .setCertificateNotBefore(new Date(System.currentTimeMillis() - 86400000L))
              .setCertificateNotAfter(exp.getTime())
              .build());
      g.generateKeyPair();
    }
    PrivateKey k = (PrivateKey) ks.getKey(alias, null);
    X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
    // The signed copy goes to a separate file in the same directory, because the merged output is
    // still being read as signer input.
    File signed = new File(out.getParentFile(), "verified-signed.apk");
    ApkSigner.SignerConfig sc =
        new ApkSigner.SignerConfig.Builder("APK Downloader", k, Collections.singletonList(cert))
            .build();
    new ApkSigner.Builder(Collections.singletonList(sc))
        .setInputApk(out)
        .setOutputApk(signed)
        .setMinSdkVersion(26)
        .setV1SigningEnabled(true)
        .setV2SigningEnabled(true)
        .setV3SigningEnabled(true)
        .build()
        .sign();
    // If verification fails, this throws before the copy, so the output keeps the unsigned merged
    // bytes.
    if (!new ApkVerifier.Builder(signed)
        .setMinCheckedPlatformVersion(26)
        .build()
        .verify()
        .isVerified()) throw new IOException("Signature verification failed");
    // The signed file is copied over the output in 128 KiB chunks.
    try (InputStream i = new FileInputStream(signed);
        OutputStream os = new FileOutputStream(out)) {
      byte[] b = new byte[128 * 1024];
      int n;
      while ((n = i.read(b)) != -1) os.write(b, 0, n);
    }
    // If the temporary file cannot be deleted now, it is deleted when the VM exits.
    if (!signed.delete()) signed.deleteOnExit();
  }
}

/*
 * Stand-in for the device's AndroidKeyStore: a JCA provider of that name whose KeyPairGenerator
 * makes an RSA key pair and a self-signed certificate from a KeyGenParameterSpec, and whose KeyStore
 * then holds them for the life of the process. install() puts it in place, as the device has it.
 */
package standin;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class AndroidKeyStore extends Provider {
  static final Map<String, KeyStore.PrivateKeyEntry> entries = new ConcurrentHashMap<>();

  public AndroidKeyStore() {
    super("AndroidKeyStore", "1.0", "stand-in for the device's AndroidKeyStore");
    put("KeyStore.AndroidKeyStore", Store.class.getName()); put("KeyPairGenerator.RSA", Generator.class.getName());
  }
  public static void install() { if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStore()); }

  public static class Generator extends KeyPairGeneratorSpi {
    private KeyGenParameterSpec spec;
    @Override public void initialize(int size, SecureRandom random) { throw new UnsupportedOperationException("needs a KeyGenParameterSpec"); }
    @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) { spec = (KeyGenParameterSpec) params; }
    @Override public KeyPair generateKeyPair() {
      try {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA"); g.initialize(spec.getKeySize()); KeyPair pair = g.generateKeyPair();
        Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(spec.getCertificateSubject(), spec.getCertificateSerialNumber(),
            spec.getCertificateNotBefore(), spec.getCertificateNotAfter(), spec.getCertificateSubject(), pair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        entries.put(spec.getKeystoreAlias(), new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[] {cert}));
        return pair;
      } catch (Exception e) { throw new ProviderException(e); }
    }
  }

  public static class Store extends KeyStoreSpi {
    @Override public Key engineGetKey(String alias, char[] password) { return entries.containsKey(alias) ? entries.get(alias).getPrivateKey() : null; }
    @Override public Certificate[] engineGetCertificateChain(String alias) { return entries.containsKey(alias) ? entries.get(alias).getCertificateChain() : null; }
    @Override public Certificate engineGetCertificate(String alias) { return entries.containsKey(alias) ? entries.get(alias).getCertificate() : null; }
    @Override public Date engineGetCreationDate(String alias) { return null; }
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
    @Override public void engineDeleteEntry(String alias) { entries.remove(alias); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(entries.keySet()); }
    @Override public boolean engineContainsAlias(String alias) { return entries.containsKey(alias); }
    @Override public int engineSize() { return entries.size(); }
    @Override public boolean engineIsKeyEntry(String alias) { return entries.containsKey(alias); }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
    @Override public void engineLoad(InputStream stream, char[] password) {}
  }
}

/*
 * Stand-in for the device's AndroidKeyStore: a JCA provider whose KeyPairGenerator makes an RSA key
 * pair and a self-signed certificate from a KeyGenParameterSpec, kept in its KeyStore while the
 * process lives. install() puts it in place, as the device has it.
 */
package standin;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore.PrivateKeyEntry;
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
  static final Map<String, PrivateKeyEntry> entries = new ConcurrentHashMap<>();

  public AndroidKeyStore() {
    super("AndroidKeyStore", "1.0", "stand-in for the device's AndroidKeyStore");
    put("KeyStore.AndroidKeyStore", Store.class.getName()); put("KeyPairGenerator.RSA", Generator.class.getName());
  }
  public static void install() { if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStore()); }

  public static class Generator extends KeyPairGeneratorSpi {
    private KeyGenParameterSpec spec;
    public void initialize(int size, SecureRandom random) { throw new UnsupportedOperationException("needs a KeyGenParameterSpec"); }
    public void initialize(AlgorithmParameterSpec params, SecureRandom random) { spec = (KeyGenParameterSpec) params; }
    public KeyPair generateKeyPair() {
      try {
        // Only the spec's key size, alias, subject, serial and dates are used; unlike the device's
        // keystore, purposes, digests and paddings are not enforced, and the private key is an
        // ordinary software key.
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA"); g.initialize(spec.getKeySize()); KeyPair pair = g.generateKeyPair();
        Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(spec.getCertificateSubject(), spec.getCertificateSerialNumber(),
            spec.getCertificateNotBefore(), spec.getCertificateNotAfter(), spec.getCertificateSubject(), pair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        entries.put(spec.getKeystoreAlias(), new PrivateKeyEntry(pair.getPrivate(), new Certificate[] {cert}));
        return pair;
      } catch (Exception e) { throw new ProviderException(e); }
    }
  }

  /** Holds the generator's entries and takes no others. */
  public static class Store extends KeyStoreSpi {
    public Key engineGetKey(String alias, char[] password) { return entries.containsKey(alias) ? entries.get(alias).getPrivateKey() : null; }
    /**
     * An unknown alias gives a one-element array holding null here, where the device's keystore
     * gives null.
     */
    public Certificate[] engineGetCertificateChain(String alias) { return new Certificate[] {engineGetCertificate(alias)}; }
    public Certificate engineGetCertificate(String alias) { return entries.containsKey(alias) ? entries.get(alias).getCertificate() : null; }
    /**
     * Gives null, where the device's keystore gives the entry's creation date.
     */
    public Date engineGetCreationDate(String alias) { return null; }
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
    public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
    public void engineDeleteEntry(String alias) { entries.remove(alias); }
    public Enumeration<String> engineAliases() { return Collections.enumeration(entries.keySet()); }
    public boolean engineContainsAlias(String alias) { return entries.containsKey(alias); }
    public int engineSize() { return entries.size(); }
    public boolean engineIsKeyEntry(String alias) { return entries.containsKey(alias); }
    public boolean engineIsCertificateEntry(String alias) { return false; }
    public String engineGetCertificateAlias(Certificate cert) { return null; }
    public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
    public void engineLoad(InputStream stream, char[] password) {}
  }
}

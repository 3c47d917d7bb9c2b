package com.selnovik.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.KeyStore;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/* Holds the phone's device token: a long random value that is stored only */
/* encrypted under an AES key kept in Android Keystore, plus the paired flag. */
final class Vault {
  /**
   * The Keystore key lives under this alias. Renaming it leaves the saved token undecryptable,
   * because a new key would be generated.
   */
  private static final String ALIAS = "selnovik.device.credential";
  private final SharedPreferences prefs;

  Vault(Context context) {
    prefs = context.getSharedPreferences("selnovik", Context.MODE_PRIVATE);
  }

  /* Returns the Keystore AES/GCM key, generating it on first use. */
  private SecretKey key() throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    // A Keystore must be loaded before it is queried; AndroidKeyStore takes null.
    store.load(null);
    if (!store.containsAlias(ALIAS)) {
      KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
      generator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
          .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
          .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
          .build());
      generator.generateKey();
    }
    return (SecretKey) store.getKey(ALIAS, null);
  }

  /* The token is created on first use and then only ever stored encrypted; */
  /* the IV and the ciphertext are joined with ':' so a single preference */
  /* holds everything needed to get the secret back out. */
  String token() throws Exception {
    String stored = prefs.getString("device", null);
    if (stored != null) {
      String[] parts = stored.split(":");
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // parts[0] is the IV and parts[1] the ciphertext with its 128-bit tag. Standard Base64 has
      // no ':', so the split is exact. A lost key or altered data throws here rather than
      // producing a new token.
      cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
      return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), "UTF-8");
    }
    // 32 random bytes encode to a 43-character URL-safe token.
    byte[] raw = new byte[32];
    new SecureRandom().nextBytes(raw);
    String token = Base64.encodeToString(raw, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // No IV is given, so the cipher picks a fresh one, which is read back below.
    cipher.init(Cipher.ENCRYPT_MODE, key());
    String save = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":" + Base64.encodeToString(cipher.doFinal(token.getBytes("UTF-8")), Base64.NO_WRAP);
    // commit is synchronous, so a failed write is reported before the token is returned; otherwise
    // the next call would create a different token.
    if (!prefs.edit().putString("device", save).commit()) throw new Exception("Nie można zapisać klucza telefonu");
    return token;
  }
  boolean paired() { return prefs.getBoolean("paired", false); }
  /**
   * apply writes in the background. The flag reads false until it is set.
   */
  void paired(boolean value) { prefs.edit().putBoolean("paired", value).apply(); }
}

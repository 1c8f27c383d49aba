/*
 * Encrypts and decrypts strings with password-based encryption, carrying ciphertext as Base64
 * text. Both directions rebuild the same key from a hex-encoded password and use the device's
 * ANDROID_ID as salt with 20 iterations. A value encrypted under one ANDROID_ID will therefore not
 * decrypt under another. On any failure each method returns its input unchanged, so callers cannot
 * tell failure from success by the result alone.
 */
package com.lorredex.push;

import android.content.Context;
import android.provider.Settings;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class PbeCrypto {
  private final static String TAG = PbeCrypto.class.getName();

  private PbeCrypto() {
  }

  public static String encrypt(Context context, String stringValue) {
    try {
      String transformationHex = "504245576974684d4435416e64444553";
      // The algorithm name is stored as hex and turned back into text by decodeHex. The same
      // string feeds both the key factory and the cipher, and it must match the one in decrypt.
      String transformation = decodeHex(transformationHex);

      String keyHex = "424548524144";
      String key = decodeHex(keyHex);

      // A null input is encrypted as an empty byte array, so encrypt(null) yields ciphertext
      // rather than null, and decrypting that gives an empty string.
      byte[] cleartext = stringValue != null ? stringValue.getBytes("UTF-8") : new byte[0];

      // encrypt using the PBE key
      SecretKeyFactory factory = SecretKeyFactory.getInstance(transformation);
      SecretKey secretKey = factory.generateSecret(new PBEKeySpec(key.toCharArray()));
      Cipher cipher = Cipher.getInstance(transformation);
      PBEParameterSpec paramSpec = new PBEParameterSpec(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID).getBytes("UTF-8"), 20);

      cipher.init(Cipher.ENCRYPT_MODE, secretKey, paramSpec);

      // encode the cipher text as a string
      return new String(Base64Util.encode(cipher.doFinal(cleartext), android.util.Base64.NO_WRAP), "UTF-8");
    } catch (Exception e) {
      Logger.e(TAG, "Warning, could not encrypt the value.  It may be stored in plaintext.  " + e.getMessage(), e);
      return stringValue;
    }
  }

  public static String decrypt(Context context, String ciphertext) {
    // exit if null value
    if (ciphertext == null) return ciphertext;
    try {
      String transformationHex = "504245576974684d4435416e64444553";
      String transformation = decodeHex(transformationHex);

      String keyHex = "424548524144";
      String key = decodeHex(keyHex);

      // Decoding with DEFAULT also accepts the single-line NO_WRAP output that encrypt produces.
      byte[] cipherBytes = ciphertext != null ? Base64Util.decode(ciphertext, android.util.Base64.DEFAULT) : new byte[0];

      // decrypt using the PBE key
      SecretKeyFactory factory = SecretKeyFactory.getInstance(transformation);
      SecretKey secretKey = factory.generateSecret(new PBEKeySpec(key.toCharArray()));
      Cipher cipher = Cipher.getInstance(transformation);
      PBEParameterSpec paramSpec = new PBEParameterSpec(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID).getBytes("UTF-8"), 20);

      cipher.init(Cipher.DECRYPT_MODE, secretKey, paramSpec);

      // decode the plain text as a string
      String plaintext = new String(cipher.doFinal(cipherBytes), "UTF-8");
      return plaintext;
    } catch (Exception e) {
      Logger.e(TAG, "Warning, could not decrypt the value.  It may be stored in plaintext.  " + e.getMessage(), e);
      // Returning the input means a value that was never encrypted is read back as is, but
      // ciphertext made under a different ANDROID_ID also comes back unchanged instead of as
      // plaintext.
      return ciphertext;
    }
  }

  /**
   * Reads two hex digits at a time into one char, e.g. "7a" gives char 122; the input needs an
   * even length, since an odd trailing digit makes substring throw.
   */
  static String decodeHex(String hexText) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < hexText.length(); i += 2) {
      String hex = hexText.substring(i, i + 2);

      sb.append((char) Integer.parseInt(hex, 16));
    }

    return sb.toString();
  }
}

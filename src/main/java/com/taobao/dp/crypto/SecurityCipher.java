package com.taobao.dp.crypto;

import android.os.Build;
import android.util.Base64;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts a token kept at rest: AES of its UTF-8 text, Base64 encoded, under a key bound to the
 * device build.
 */
public final class SecurityCipher
{
  private static SecretKeySpec key;

  public static synchronized void init()
  {
    if (key == null)
      key = new SecretKeySpec(HashUtil.digest(Build.FINGERPRINT + Build.HARDWARE + Build.BOARD, "MD5"), "AES");
  }

  public static String decrypt(String text)
    throws GeneralSecurityException
  {
    Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
    cipher.init(Cipher.DECRYPT_MODE, key);
    try
    {
      return new String(cipher.doFinal(Base64.decode(text, Base64.NO_WRAP)), "UTF-8");
    }
    catch (java.io.UnsupportedEncodingException e)
    {
      throw new GeneralSecurityException(e);
    }
  }
}

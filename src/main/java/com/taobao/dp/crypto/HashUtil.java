package com.taobao.dp.crypto;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class HashUtil
{
  /**
   * Nothing to prepare: each digest call takes a fresh MessageDigest.
   */
  public static void init()
  {
  }

  /**
   * The digest of the UTF-8 bytes of text with the named algorithm (e.g. "MD5"); null when the
   * algorithm is unknown.
   */
  public static byte[] digest(String text, String algorithm)
  {
    try
    {
      return MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8"));
    }
    catch (NoSuchAlgorithmException e)
    {
      return null;
    }
    catch (UnsupportedEncodingException e)
    {
      return null;
    }
  }
}

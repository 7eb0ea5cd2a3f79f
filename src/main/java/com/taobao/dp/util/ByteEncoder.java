package com.taobao.dp.util;

public final class ByteEncoder
{
  /**
   * Lower-case hex of the bytes; null for null.
   */
  public static String encode(byte[] data)
  {
    if (data == null)
      return null;
    StringBuilder builder = new StringBuilder(data.length * 2);
    for (byte b : data)
      builder.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
    return builder.toString();
  }
}

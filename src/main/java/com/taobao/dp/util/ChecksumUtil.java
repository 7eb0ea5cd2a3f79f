package com.taobao.dp.util;

public final class ChecksumUtil
{
  /**
   * XOR of all the bytes.
   */
  public static byte checksum(byte[] data)
  {
    byte sum = 0;
    for (byte b : data)
      sum ^= b;
    return sum;
  }
}

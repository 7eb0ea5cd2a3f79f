/*
 * Reads and writes a small text file in a hidden directory on external storage. Both calls get the
 * path from resolveStoragePath, which creates the directory and the file when they are missing.
 */
package com.taobao.dp.service;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public final class FileStorage
{
  /**
   * Returns only the first line of the file, or "" when the file is empty, missing or unreadable.
   */
  public static String readFile(String fileName)
  {
    String content = "";
    BufferedReader reader = null;
    try
    {
      // An empty path makes FileInputStream throw, and the catch returns "".
      String path = resolveStoragePath(fileName);
      StringBuilder builder = new StringBuilder();
      reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(path))));
      String line = reader.readLine();
      if (line == null)
        line = "";
      reader.close();
      content = builder.append(line).toString();
      return content;
    }
    catch (IOException e)
    {
      close(reader);
    }
    return content;
  }

  public static void writeFile(String fileName, String content)
  {
    FileOutputStream stream = null;
    try
    {
      String path = resolveStoragePath(fileName);
      // The false flag overwrites the file instead of appending to it.
      stream = new FileOutputStream(new File(path), false);
      // Encodes with the platform default charset, the same one the reader in readFile decodes
      // with.
      stream.write(content.getBytes());
      stream.flush();
      stream.close();
      return;
    }
    catch (IOException e)
    {
      close(stream);
    }
  }

  // Closes what a failed read or write left open.
  private static void close(Closeable closeable)
  {
    try
    {
      if (closeable != null)
        closeable.close();
    }
    catch (IOException e)
    {
    }
  }

  // Path of the file in a hidden directory on external storage, created if needed; "" when unavailable.
  private static String resolveStoragePath(String fileName)
    throws IOException
  {
    String dirPath = null;
    // "mounted" is the value of Environment.MEDIA_MOUNTED.
    if (Environment.getExternalStorageState().equals("mounted"))
    {
      File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.com.taobao.dp");
      // mkdir creates only the last level, so this needs the storage root to exist.
      if ((dir.exists()) || (dir.mkdir()))
        dirPath = dir.getAbsolutePath();
    }
    if (dirPath != null)
    {
      File file = new File(dirPath, fileName);
      if ((file.exists()) || (file.createNewFile()))
        return file.getAbsolutePath();
    }
    return "";
  }
}

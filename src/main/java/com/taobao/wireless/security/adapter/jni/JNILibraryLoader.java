/*
 * Constructing a loader only calls JNICLibrary.getInstance(), for whatever effects that call has.
 */
package com.taobao.wireless.security.adapter.jni;

import com.taobao.wireless.security.adapter.JNICLibrary;

public final class JNILibraryLoader
{
  public JNILibraryLoader()
  {
    JNICLibrary.getInstance();
  }
}

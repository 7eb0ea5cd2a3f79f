/*
 * Stand-in for the security guard SDK (outside code, not served by any registry): its initializer.
 */
package com.taobao.wireless.security.sdk.initialize;

import android.content.Context;

public interface IInitializeComponent {

    /**
     * @return 0 on success
     */
    int initialize(Context context);
}

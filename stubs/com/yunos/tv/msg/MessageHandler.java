package com.yunos.tv.msg;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Stand-in for the vendor's com.yunos.tv.msg.MessageHandler (no registry serves it): one
 * background thread that runs the posted work in order.
 */
public class MessageHandler extends Handler {
    private static MessageHandler sInstance;

    private MessageHandler(HandlerThread thread) {
        super(thread.getLooper());
    }

    public static synchronized MessageHandler getInstance() {
        if (sInstance == null) {
            HandlerThread thread = new HandlerThread("MessageHandler");
            thread.start();
            sInstance = new MessageHandler(thread);
        }
        return sInstance;
    }
}

package com.yunos.tv.app.widget.Dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Stand-in for the vendor TV UI SDK alert dialog (no registry serves it): a plain AlertDialog
 * with the builder calls the app makes. The frosted glass flag has no effect.
 */
public class TvAlertDialog extends AlertDialog {
    protected TvAlertDialog(Context context) {
        super(context);
    }

    public void setFrostedGlass(boolean frostedGlass) {
    }

    public static class Builder {
        private final Context mContext;
        private CharSequence mTitle;
        private CharSequence mMessage;
        private CharSequence mNegativeText;
        private DialogInterface.OnClickListener mNegativeListener;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setTitle(CharSequence title) {
            mTitle = title;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            mMessage = message;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            mNegativeText = mContext.getText(textId);
            mNegativeListener = listener;
            return this;
        }

        public TvAlertDialog create() {
            TvAlertDialog dialog = new TvAlertDialog(mContext);
            dialog.setTitle(mTitle);
            dialog.setMessage(mMessage);
            if (mNegativeText != null) {
                // A null listener still dismisses the dialog.
                dialog.setButton(BUTTON_NEGATIVE, mNegativeText, mNegativeListener);
            }
            return dialog;
        }
    }
}

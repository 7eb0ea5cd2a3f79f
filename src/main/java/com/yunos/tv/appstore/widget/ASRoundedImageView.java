package com.yunos.tv.appstore.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.yunos.tv.app.widget.round.RoundedImageView;

/**
 * The app's image view for icons, posters and screenshots.
 */
public class ASRoundedImageView extends RoundedImageView {
    public ASRoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

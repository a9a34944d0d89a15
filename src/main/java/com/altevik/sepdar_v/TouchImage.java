package com.altevik.sepdar_v;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The picture of a gallery page.
 */
public class TouchImage extends ImageView {
    public TouchImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

/*
 * An ImageView with only the constructor used when it is inflated from a layout.
 */
package com.dorvodex.carkit.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The picture view of PictrueActivity.
 */
public class PhotoView extends ImageView {

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

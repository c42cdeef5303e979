/*
 * Declares the gesture detector contract: it consumes touch events, reports whether scaling or
 * dragging is in progress, and forwards results to a listener.
 */
package com.dorvodex.carkit.gestures;

import android.view.MotionEvent;

public interface GestureDetector {

    public boolean onTouchEvent(MotionEvent ev);

    boolean isScaling();

    boolean isDragging();

    public void setOnGestureListener(OnGestureListener listener);
}

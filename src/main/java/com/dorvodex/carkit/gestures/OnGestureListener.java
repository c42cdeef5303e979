/*
 * Receives the drag offsets, the pinch scale factor with its focus point, and the fling start
 * point and velocities that a gesture detector reports.
 */
package com.dorvodex.carkit.gestures;

public interface OnGestureListener {
    public void onDrag(float dx, float dy);

    public void onScale(float scaleFactor, float focusX, float focusY);

    public void onFling(float startX, float startY, float velocityX, float velocityY);
}

/*
 * A single shared entry point for the floating preview window. initFloatWindow must run first to
 * bind the FloatWindowView; until then, the show and release calls do nothing. After that, both
 * are forwarded to the view.
 */
package com.dorvodex.carkit.view;

import android.content.Context;

public class FloatWindowManager {
    /**
     * Package-private so that FloatWindowView can set and clear it; isShowing only reads it.
     */
    static boolean IS_SHOWING = false;

    private static FloatWindowManager instance;

    private FloatWindowView floatWindowView;

    private FloatWindowManager() {

    }

    public static FloatWindowManager getInstance() {
        if (instance == null) {
            instance = new FloatWindowManager();
        }
        return instance;
    }

    public void initFloatWindow(Context context) {
        floatWindowView = FloatWindowView.getInstance(context);
    }

    public void showFloatWindow() {

        if(floatWindowView!=null){
            floatWindowView.showFloatWindow();
        }
    }

    public boolean isShowing() {
        return IS_SHOWING;
    }

    public void releasePopupWindow() {
        if (floatWindowView != null) {
            floatWindowView.releasePopupWindow();
        }
    }
}

package com.dorvodex.carkit.utils;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.Toast;

public class ToastTool {
    private static ToastTool instance;

    public static ToastTool getToastTool() {
        if (instance == null) {
            instance = new ToastTool();
        }
        return instance;
    }

    /**
     * Every caller passes null for root; the text is shown as a plain short toast.
     */
    public void ToastShow(Context context, ViewGroup root, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}

package com.dorvodex.carkit.view;

import android.app.Dialog;
import android.view.View;
import android.view.Window;

import com.dorvodex.carkit.R;
import com.dorvodex.carkit.activity.xcdvrSetActivity;

/**
 * Confirm dialog of the parking monitor. Either button closes it and is passed to the listener,
 * which tells them apart by id (R.id.btn_yes, R.id.btn_no).
 */
public class TipsSetDialog extends Dialog implements View.OnClickListener {
    private View.OnClickListener mListener;

    public TipsSetDialog(xcdvrSetActivity activity, View.OnClickListener listener) {
        super(activity);
        mListener = listener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_tips_set);
        findViewById(R.id.btn_yes).setOnClickListener(this);
        findViewById(R.id.btn_no).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        dismiss();
        mListener.onClick(v);
    }
}

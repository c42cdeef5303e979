/*
 * Builds a centred wait dialog from the wait_progress_dialog layout and WaitProgressDialog style
 * through createDialog. setMessage then fills its loading text, returning the dialog for chaining.
 */
package com.dorvodex.carkit.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.dorvodex.carkit.R;

public class WaitProgressDialog extends Dialog {
	private Context context = null;

	public WaitProgressDialog(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Unlike the other constructor, this one does not store context, so dialogs from createDialog
	 * keep context null.
	 */
	public WaitProgressDialog(Context context, int theme) {
		super(context, theme);
	}
	
	/**
	 * 
	 * 静态Create方法创建Dialog
	 * @param context
	 * @return
	 */

	public static WaitProgressDialog createDialog(Context context){
		WaitProgressDialog waitProgressDialog = new WaitProgressDialog(context,R.style.WaitProgressDialog);
		waitProgressDialog.setContentView(R.layout.wait_progress_dialog);
		waitProgressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;


		return waitProgressDialog;
	}

	/**
	 * Ignores strTitle and only returns this.
	 */
	public WaitProgressDialog setTitile(String strTitle){
		return this;
	}

	/**
	 * 
	 * 设置加载提示信息，没有也可以
	 * @param strMessage
	 * @return
	 */
	public WaitProgressDialog setMessage(String strMessage){
		// Returns null until content is set, as with a dialog built by a constructor instead of
		// createDialog. In that case the message is skipped.
		TextView tvMsg = findViewById(R.id.id_tv_loadingmsg);

		if (tvMsg != null){
			tvMsg.setText(strMessage);
		}

		return this;
	}
}
